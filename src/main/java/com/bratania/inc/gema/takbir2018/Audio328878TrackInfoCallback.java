/*
 * Replaces the progress dialog with the track-info dialog, filling the owner's fields from the
 * item's title and description and from the looked-up artist, album and year.
 */
package com.bratania.inc.gema.takbir2018;

final class Audio328878TrackInfoCallback
  implements InfoCallback
{
  final Audio328878 owner;
  final AudioItem item;

  Audio328878TrackInfoCallback(Audio328878 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(Audio328878.DIALOG_GETTING_TRACK_INFO);
    Audio328878.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio328878.refreshTrackInfoViews(owner);
    // The flag is set before clearPendingTrackInfo and showDialog run.
    owner.showingTrackInfo = true;
    Audio328878.clearPendingTrackInfo(owner);
    owner.showDialog(Audio328878.DIALOG_TRACK_INFO);
  }
}
