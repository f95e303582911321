package com.bratania.inc.gema.takbir2018;

import android.widget.Toast;

final class Audio328878TrackInfoFailedRunnable
  implements Runnable
{
  final Audio328878 localAudio328878;

  Audio328878TrackInfoFailedRunnable(Audio328878 paramAudio) {
    localAudio328878 = paramAudio;
  }

  @Override
  public final void run() {
    localAudio328878.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(localAudio328878, R.string.unable_to_get_track_info, 1).show();
  }
}
