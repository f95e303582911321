/*
 * Runs on the IntentService worker thread, one intent at a time. The file it writes is what
 * AudioCacheLoader reads back with AudioCacheMap.read, and the broadcast lets the sender learn the
 * outcome.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE) to the app file FILENAME and broadcasts SAVED,
 * or ERROR when the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String
            BROADCAST = "com.bratania.inc.gema.takbir2018.AudioCacheSaver.broadcast.",
            EXTRA_FILENAME = "com.bratania.inc.gema.takbir2018.extra.FILENAME",
            EXTRA_AUDIO_CACHE = "com.bratania.inc.gema.takbir2018.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map is rebuilt from its parcel by AudioCacheMap.CREATOR, so it carries no listener.
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier index file, and try-with-resources closes the stream,
        // so a failure while flushing on close also reports ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
