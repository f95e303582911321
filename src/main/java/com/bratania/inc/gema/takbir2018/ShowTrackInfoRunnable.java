/*
 * Runnable that closes the getting-info dialog and shows the track-info dialog for one item. It
 * fills the owner's track-info fields from the item's title and description, leaves every other
 * field blank, and refreshes the views before the dialog is shown.
 */
package com.bratania.inc.gema.takbir2018;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio329134 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio329134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio329134.DIALOG_GETTING_INFO);

        Audio329134.resetTrackInfo(owner);
        Audio329134.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio329134.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(Audio329134.DIALOG_TRACK_INFO);
    }

}
