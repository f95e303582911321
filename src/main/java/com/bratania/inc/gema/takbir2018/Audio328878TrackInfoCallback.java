package com.bratania.inc.gema.takbir2018;

final class Audio328878TrackInfoCallback
  implements InfoCallback
{
  final Audio328878 localAudio328878;
  final AudioItem localAudioItem;

  Audio328878TrackInfoCallback(Audio328878 paramAudio, AudioItem paramAudioItem) {
    localAudio328878 = paramAudio;
    localAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    localAudio328878.removeDialog(3);
    Audio328878.resetTrackInfo(localAudio328878);
    localAudio328878.trackInfoTitle = localAudioItem.title;
    // A null result leaves artist, album and year blank instead of null.
    if (paramTrackInfo != null) {
      localAudio328878.trackInfoArtist = paramTrackInfo.artist;
      localAudio328878.trackInfoAlbum = paramTrackInfo.album;
      localAudio328878.trackInfoYear = paramTrackInfo.year;
    } else {
      localAudio328878.trackInfoArtist = "";
      localAudio328878.trackInfoAlbum = "";
      localAudio328878.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    localAudio328878.trackInfoShoutcast = "";
    localAudio328878.trackInfoDescription = localAudioItem.description;
    
    Audio328878.refreshTrackInfoViews(localAudio328878);
    // The flag is set before clearPendingTrackInfo and showDialog(2) run.
    localAudio328878.showingTrackInfo = true;
    Audio328878.clearPendingTrackInfo(localAudio328878);
    localAudio328878.showDialog(2);
  }
}
