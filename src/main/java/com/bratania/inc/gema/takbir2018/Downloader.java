package com.bratania.inc.gema.takbir2018;

public class Downloader {

    /**
     * Receives the statistics of a stream server, or the uri and code of a failed fetch: -1 an
     * HTML page instead of the statistics, -2 no reply, -3 a reply that does not parse.
     */
    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String uri, int code);
    }
}
