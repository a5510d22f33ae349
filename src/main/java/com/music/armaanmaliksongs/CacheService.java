package com.music.armaanmaliksongs;

/**
 * What a bound client of the audio cache may call; AudioCacheService implements it.
 */
public interface CacheService {

    /**
     * Told one file uri and the status it has just been given.
     */
    interface StatusListener {
        void onStatusChanged(String fileUri, CacheItem.CacheStatus status);
    }

    boolean downloadFile(String uriString);

    boolean deleteItem(String fileUri);

    void setItemStatus(String fileUri, CacheItem.CacheStatus status);

    void setItemCached(String fileUri, boolean exists);

    void setItemProgress(String fileUri, int progress);

    CacheItem getItem(String fileUri);

    boolean isDownloaded(String fileUri);

    boolean isCached(String fileUri);

    String getItemPath(String fileUri);
}
