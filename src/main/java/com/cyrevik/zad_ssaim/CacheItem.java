package com.cyrevik.zad_ssaim;

/**
 * What the cache knows of one web track: its status, the playback progress, the file that holds
 * it and whether that file is complete.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    int progress;
    String filePath = "";
    boolean downloaded;

    /**
     * One shared item that stands for an address the cache does not hold.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
