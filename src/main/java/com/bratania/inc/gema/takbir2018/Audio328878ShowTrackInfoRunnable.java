package com.bratania.inc.gema.takbir2018;

final class Audio328878ShowTrackInfoRunnable
  implements Runnable
{
  final Audio328878 owner;
  final AudioItem item;

  Audio328878ShowTrackInfoRunnable(Audio328878 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Same fields as the track-info callback, but only title and description are filled.
   * clearPendingTrackInfo runs here before the fields are set.
   */
  @Override
  public final void run() {
    // The progress dialog goes away whether or not info was found.
    owner.removeDialog(Audio328878.DIALOG_GETTING_TRACK_INFO);
    Audio328878.resetTrackInfo(owner);
    Audio328878.clearPendingTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio328878.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(Audio328878.DIALOG_TRACK_INFO);
  }
}
