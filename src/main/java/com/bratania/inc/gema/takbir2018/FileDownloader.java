/*
 * Runs on an IntentService worker, so download requests are handled one at a time in arrival
 * order, while cancel requests are recorded on the main thread as they arrive. Each request
 * broadcasts its outcome with the source uri attached. A target that already exists is reported as
 * DOWNLOADED at once unless overwrite is asked for. The cancelled set is read by the worker and
 * written by the main thread, which is why it is synchronized.
 */
package com.bratania.inc.gema.takbir2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other. The file is written next
 * to TO_PATH with ".tmp" added and takes its name only when complete. A reply whose MIME type is
 * in UNACCEPTABLE_MIME_TYPES is refused. Broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String
            ACTION_CANCEL = "com.bratania.inc.gema.takbir2018.FileDownloader.action.CANCEL",
            BROADCAST = "com.bratania.inc.gema.takbir2018.FileDownloader.broadcast.",

            EXTRA_FROM_URI = "com.bratania.inc.gema.takbir2018.extra.FROM_URI",
            EXTRA_TO_PATH = "com.bratania.inc.gema.takbir2018.extra.TO_PATH",
            EXTRA_ACCEPT_HEADER = "com.bratania.inc.gema.takbir2018.extra.ACCEPT_HEADER",
            EXTRA_AUTOPLAY = "com.bratania.inc.gema.takbir2018.extra.AUTOPLAY",
            EXTRA_OVERWRITE = "com.bratania.inc.gema.takbir2018.extra.OVERWRITE",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bratania.inc.gema.takbir2018.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_ERROR_MESSAGE = "com.bratania.inc.gema.takbir2018.extra.ERROR_MESSAGE";

    /** URIs to stop; the worker thread looks here after each block it reads. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here on the main thread at once; in the queue it would wait for the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already recorded in onStartCommand; when they reach the queue they
        // do nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A cancel noted for this uri before this request began is dropped here, so only a cancel
        // that arrives during the copy stops it.
        cancelled.remove(fromUri);

        // Starts as the success broadcast and carries the autoplay flag back; its action is
        // switched to CANCELLED or ERROR below.
        Intent result = new Intent(BROADCAST + "DOWNLOADED");
        result.putExtra(EXTRA_TO_PATH, toPath);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        File file = new File(toPath);
        // An existing file with no overwrite skips the download and reports DOWNLOADED without a
        // DOWNLOADING broadcast.
        if (!file.exists() || intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            broadcast(downloading, fromUri);

            File temp = new File(toPath + ".tmp");
            try {
                // The file is renamed only after a full copy, so TO_PATH never holds a partial
                // file; a failed rename is reported as an error.
                if (!download(intent, fromUri, temp))
                    result.setAction(BROADCAST + "CANCELLED");
                else if (!temp.renameTo(file))
                    throw new IOException(toPath);
            } catch (IOException e) {
                result.setAction(BROADCAST + "ERROR");
                result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file, fromUri));
            }
            // After a successful rename the temp file no longer exists; after a cancel or an error
            // this removes the partial copy.
            temp.delete();
        }
        broadcast(result, fromUri);
    }

    /** Copies the reply into temp; false when cancelled on the way. */
    private boolean download(Intent intent, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Any 2xx code passes: 200 and 206 divide to 2 and pass, while 404 divides to 4 and
            // fails.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode());
            // Takes the MIME type without its parameters, lower-cased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". A missing header becomes the text "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(type);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read and before the write. remove consumes the mark, so
                    // one cancel stops only one download.
                    if (cancelled.remove(fromUri))
                        return false;
                    out.write(buffer, 0, count);
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(Intent intent, String fromUri) {
        // Every broadcast carries the source uri, so a receiver can tell which download it is
        // about.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        sendBroadcast(intent);
    }
}
