package com.cyrevik.zad_ssaim;

/**
 * The state of the web tracks kept on storage, one CacheItem per track address.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * The path in the cache directory where this address's file is kept.
     */
    String generateFilePath(String uri);
}
