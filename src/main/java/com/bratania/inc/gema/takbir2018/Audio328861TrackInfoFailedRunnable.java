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
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
