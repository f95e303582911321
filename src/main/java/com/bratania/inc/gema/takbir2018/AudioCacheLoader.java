package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app file FILENAME and broadcasts
 * LOADED with FILENAME and the map (AUDIO_CACHE). A file not saved yet loads as an empty map, so
 * a first run has a loaded index that is saved later; a file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String
            BROADCAST = "com.bratania.inc.gema.takbir2018.AudioCacheLoader.broadcast.",
            EXTRA_FILENAME = "com.bratania.inc.gema.takbir2018.extra.FILENAME",
            EXTRA_AUDIO_CACHE = "com.bratania.inc.gema.takbir2018.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent(BROADCAST + "LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            broadcast.setAction(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
