package com.music.armaanmaliksongs;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache folder, the file's name
 * there, the entry's status and the stored progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every empty() caller, so a field set on it would show up for all
     * uris without an entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /** The shared entry given for URIs that have none; read it, never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
