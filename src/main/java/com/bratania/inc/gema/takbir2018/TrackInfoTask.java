package com.bratania.inc.gema.takbir2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches track info in the background and delivers it on the main thread: the result to the
 * listener, or, when the fetch failed, runs onFailed. A cancelled task delivers nothing.
 * Unless a subclass fetches otherwise, it reads title, artist, album and year with
 * MediaMetadataRetriever from the source that setDataSource gives it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Returned by doInBackground when the fetch failed. */
    static final Object FAILED = new Object();

    private final InfoCallback callback;
    private final Runnable onFailed;

    protected TrackInfoTask(Runnable onFailed) {
        this(null, onFailed);
    }

    TrackInfoTask(InfoCallback callback, Runnable onFailed) {
        this.callback = callback;
        this.onFailed = onFailed;
    }

    /** Gives the retriever the source to read the tags from. */
    void setDataSource(MediaMetadataRetriever retriever, P source) {
    }

    @Override
    protected Object doInBackground(P... params) {
        return readInfo(params[0]);
    }

    /**
     * Reads the info of one source. A raw execute hands the source over in an Object[], which only
     * this erased doInBackground takes, so subclasses that read otherwise override this.
     */
    Object readInfo(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return FAILED;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Hands a fetched result to the listener. */
    void deliver(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != FAILED) {
            deliver(result);
        } else if (onFailed != null) {
            onFailed.run();
        }
    }
}
