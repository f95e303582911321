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
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
