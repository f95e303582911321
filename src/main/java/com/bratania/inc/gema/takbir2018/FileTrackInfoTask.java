package com.bratania.inc.gema.takbir2018;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a file path or a web uri.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(InfoCallback callback, Runnable onFailed) {
        super(callback, onFailed);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (URLUtil.isNetworkUrl(uri)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
