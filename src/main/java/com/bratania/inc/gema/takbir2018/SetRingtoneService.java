package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a file) to the shared folder of its sound type,
 * enters it in the media store and makes it the default sound of RINGTONE_TYPE (1 ringtone,
 * 2 notification, 4 alarm). Reports with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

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
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, new File(item.uri).getName());

            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            Uri uri = mediaStoreUri(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            // Reported below as ERROR.
        }
        sendBroadcast(new Intent(result));
    }

    // The media store entry of the copied file: the one already there, or a new one.
    private Uri mediaStoreUri(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        try (Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(contentUri, cursor.getString(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(contentUri, values);
    }
}
