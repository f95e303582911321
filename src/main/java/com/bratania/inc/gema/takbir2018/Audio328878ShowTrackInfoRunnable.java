package com.bratania.inc.gema.takbir2018;

final class Audio328878ShowTrackInfoRunnable
  implements Runnable
{
  final Audio328878 localAudio328878;
  final AudioItem localAudioItem;

  Audio328878ShowTrackInfoRunnable(Audio328878 paramAudio, AudioItem paramAudioItem) {
    localAudio328878 = paramAudio;
    localAudioItem = paramAudioItem;
  }
  
  /**
   * Same fields as the track-info callback, but only title and description are filled.
   * clearPendingTrackInfo runs here before the fields are set.
   */
  @Override
  public final void run() {
    // Dialog 3 goes away whether or not info was found.
    localAudio328878.removeDialog(3);
    Audio328878.resetTrackInfo(localAudio328878);
    Audio328878.clearPendingTrackInfo(localAudio328878);
    localAudio328878.trackInfoTitle = localAudioItem.title;
    localAudio328878.trackInfoArtist = "";
    localAudio328878.trackInfoAlbum = "";
    localAudio328878.trackInfoYear = "";
    localAudio328878.trackInfoShoutcast = "";
    localAudio328878.trackInfoDescription = localAudioItem.description;
    
    Audio328878.refreshTrackInfoViews(localAudio328878);
    localAudio328878.showingTrackInfo = true;
    localAudio328878.showDialog(2);
  }
}
