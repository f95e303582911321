/*
 * Copies one audio track into the shared media store and makes it the default sound of the
 * requested type, then broadcasts the outcome. onHandleIntent reads the item, asset folder and
 * type from the intent, opens the track, inserts a media store entry, streams the bytes into it
 * and sets that entry as the default. The result starts as ERROR and changes only after every step
 * has succeeded, so any exception, including a missing item, ends in an ERROR broadcast.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under AUDIO_FOLDER, a file, or a web file read over HTTP) into the
 * media store, in the shared folder of its sound type, and makes the copy the default sound of
 * RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm). Reports with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and both result actions start with this prefix, so a sender must build the
     * same names, for example PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.bratania.inc.gema.takbir2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // With no type extra the track becomes the ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // The track is opened first, so a track that cannot be read leaves no empty entry.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : URLUtil.isNetworkUrl(item.uri) ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
                // Notification and alarm types get their own folders, and every other value falls
                // back to the ringtones folder.
                String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                // The last path segment names the copy, so a uri ending in "/takbir.mp3" gives
                // "takbir.mp3" whether it is an asset, a file or a web address.
                String name = new File(item.uri).getName();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type is guessed from the file extension alone and may be null for an
                // unknown one.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android 10 the media store places the file by RELATIVE_PATH. Earlier
                // versions need an absolute DATA path inside a folder that already exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                // The entry exists before any bytes are written, so a copy that fails partway
                // leaves a partly written entry.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end of the track.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // An exception thrown here, such as a refused settings write, is caught below and
                // reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            // Reported below as ERROR.
        }
        // The broadcast carries no extras; its action alone tells the listener the outcome.
        sendBroadcast(new Intent(result));
    }
}
