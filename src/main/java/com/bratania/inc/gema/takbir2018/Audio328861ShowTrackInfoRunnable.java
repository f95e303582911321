/*
 * Shows Audio328861's track-info dialog from the item's title and description alone, blanking
 * artist, album, year and shoutcast after removing the progress dialog.
 */
package com.bratania.inc.gema.takbir2018;

final class Audio328861ShowTrackInfoRunnable
  implements Runnable
{
  final Audio328861 activity;
  final AudioItem item;

  Audio328861ShowTrackInfoRunnable(Audio328861 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio328861.DIALOG_GETTING_TRACK_INFO);
    Audio328861.resetTrackInfo(this.activity);
    // Pending info is cleared before the fields are set, whereas Audio328861TrackInfoCallback
    // clears it only after refreshing the views.
    Audio328861.clearPendingTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio328861.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio328861.DIALOG_TRACK_INFO);
  }
}
