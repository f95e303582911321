package com.bratania.inc.gema.takbir2018;

/**
 * The audio cache map: one CacheItem per uri, and where the downloaded files go. Implemented by
 * AudioCacheMap and, delegating to its current map, by AudioCacheService.
 */
public interface AudioCache {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setListener(Listener listener);

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setProgress(String uri, int progress);

    void setItemState(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    String createFilePath(String uri);
}
