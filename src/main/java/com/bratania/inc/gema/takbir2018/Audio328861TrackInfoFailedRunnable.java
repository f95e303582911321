package com.bratania.inc.gema.takbir2018;

import android.widget.Toast;

final class Audio328861TrackInfoFailedRunnable
  implements Runnable
{
  final Audio328861 activity;

  Audio328861TrackInfoFailedRunnable(Audio328861 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio328861.DIALOG_GETTING_TRACK_INFO);
    // The progress dialog is removed first so the toast is not hidden behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
