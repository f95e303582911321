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
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri in owner.lastBadHtml; all other codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = uri;
        }
    }

}
