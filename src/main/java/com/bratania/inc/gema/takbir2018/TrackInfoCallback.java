/*
 * Callback that receives looked-up track details for one item and shows them in the owner's
 * track-info dialog. The title and description come from the item, while artist, album and year
 * come from info, or are blank when info is null. All fields are set and the views refreshed
 * before the dialog is shown.
 */
package com.bratania.inc.gema.takbir2018;

final class TrackInfoCallback implements InfoCallback {
    final Audio329134 owner;
    final AudioItem item;

    TrackInfoCallback(Audio329134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio329134.DIALOG_GETTING_INFO);

        Audio329134.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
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

        Audio329134.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        Audio329134.clearPendingTrackInfo(owner);

        owner.showDialog(Audio329134.DIALOG_TRACK_INFO);
    }
}
