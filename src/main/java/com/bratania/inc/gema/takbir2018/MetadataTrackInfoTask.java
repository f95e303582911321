/*
 * Runs as a background task. readInfo fetches the statistics page beside the stream, strips any
 * body markup, splits the comma list and fills a DownloadResult. On failure it records an error
 * code and returns FAILED instead. Back on the main thread, the listener gets either the result
 * through deliver, or onError with the stream uri and that code.
 */
package com.bratania.inc.gema.takbir2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the statistics of a live stream's SHOUTcast server from its /7.html page, whose body is
 * the list "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class MetadataTrackInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 15000;

    private final Downloader.DownloadListener listener;
    private String streamUri;
    private int errorCode;

    public MetadataTrackInfoTask(Downloader.DownloadListener listener, Runnable onFailed) {
        super(onFailed);
        this.listener = listener;
    }

    @Override
    Object readInfo(String streamUri) {
        this.streamUri = streamUri;
        String reply;
        try {
            reply = fetch(new URL(new URL(streamUri), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return FAILED;
        }
        String list = reply;
        String lower = reply.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        int end = lower.indexOf("</body>");
        if (body >= 0 && end > body) {
            // The list starts after the '>' that closes the body tag, so any attributes on that
            // tag are skipped.
            list = reply.substring(reply.indexOf('>', body) + 1, end);
        }
        list = list.trim();
        if (list.indexOf('<') >= 0) {
            // Markup where the list belongs: a page, not the statistics.
            errorCode = -1;
            return FAILED;
        }
        // A limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,A, B" gives the title
        // "A, B".
        String[] fields = list.split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return FAILED;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any of the six numeric fields that is not an integer marks the reply as one that
            // does not parse.
            errorCode = -3;
            return FAILED;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the page to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Only 200 is accepted; any other code becomes an IOException, which readInfo reports
            // as no reply (-2).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // On failure the listener hears the error before the base class handles the FAILED result.
        if (result == FAILED) {
            listener.onError(streamUri, errorCode);
        }
        super.onPostExecute(result);
    }

    @Override
    void deliver(Object result) {
        listener.onResult((DownloadResult) result);
    }
}
