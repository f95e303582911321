/*
 * Fills the activity's track-info fields for one audio item when track info arrives, then shows
 * the info dialog. Title and description always come from the item. Artist, album and year come
 * from the info, or become empty strings when it is null.
 */
package com.bratania.inc.gema.takbir2018;

final class Audio328861TrackInfoCallback
  implements InfoCallback
{
  final Audio328861 activity;
  final AudioItem item;

  Audio328861TrackInfoCallback(Audio328861 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed and the old values are reset before any field is written; the
    // info dialog is shown last.
    this.activity.removeDialog(Audio328861.DIALOG_GETTING_TRACK_INFO);
    Audio328861.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio328861.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio328861.clearPendingTrackInfo(this.activity);
    this.activity.showDialog(Audio328861.DIALOG_TRACK_INFO);
  }
}
