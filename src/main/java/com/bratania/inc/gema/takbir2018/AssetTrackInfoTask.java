/*
 * Adapts TrackInfoTask to app assets: setDataSource points the retriever at the asset's slice of
 * its file, and doInBackground closes the descriptor after the base work returns or throws.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of an asset from its descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(InfoCallback callback, Runnable onFailed) {
        super(callback, onFailed);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The descriptor may cover a larger file, so offset and length select the asset's bytes.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        try {
            return super.doInBackground(params);
        } finally {
            try {
                params[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
