package com.bratania.inc.gema.takbir2018;

/**
 * Passes the download result for one AudioItem to its owner.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {

    final Audio329134 owner;
    final AudioItem item;

    TrackDownloadListener(Audio329134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult html) {
        owner.showTrackInfo(item, html);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the URL in owner.lastBadHtml; all other statuses are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
        }
    }

}
