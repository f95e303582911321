package com.bratania.inc.gema.takbir2018;

/**
 * One listener for stream statistics and tags. Each method hands on to a plainer form, so a
 * listener overrides only the forms it needs.
 */
public interface TrackInfoTaskCallback extends Downloader.DownloadListener, InfoCallback {

    @Override
    default void onResult(DownloadResult result) {
        onTrackInfo(result);
    }

    /** An HTML page (-1) or an unparsable reply (-3) marks the uri as bad. */
    @Override
    default void onError(String uri, int code) {
        if (code == -1 || code == -3) {
            onTrackInfo(ShoutcastInfo.empty(), uri);
        }
    }

    @Override
    default void onTrackInfo(TrackInfo info) {
        if (info != null) {
            onTrackInfo(info.title, info.album, info.artist, info.year);
        } else {
            onTrackInfo(null, null, null, null);
        }
    }

    default void onTrackInfo(String title, String album, String artist, String year) {
        onTrackInfo((ShoutcastInfo) null);
    }

    default void onTrackInfo(ShoutcastInfo info, String badUri) {
        onTrackInfo(info);
    }

    default void onTrackInfo(ShoutcastInfo info) {
    }
}
