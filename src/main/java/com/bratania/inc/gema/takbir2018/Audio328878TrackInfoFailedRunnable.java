/*
 * Ends a failed track-info lookup on Audio328878 by dropping the progress dialog and showing a
 * long toast with the failure message.
 */
package com.bratania.inc.gema.takbir2018;

import android.widget.Toast;

final class Audio328878TrackInfoFailedRunnable
  implements Runnable
{
  final Audio328878 owner;

  Audio328878TrackInfoFailedRunnable(Audio328878 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio328878.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
