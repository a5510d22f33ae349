package com.music.armaanmaliksongs;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track URI. Status changes go to statusListener; a file replaced by
 * setFilename is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onItemDeleted(String fileUri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheService.StatusListener statusListener;
    CacheDeleteListener deleteListener;
    // Read and written from the main thread and from the cache services' worker threads.
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry for fileUri, made when create is set and there is none; null otherwise. */
    private CacheItem item(final String fileUri, final boolean create) {
        // ConcurrentHashMap accepts no null keys, so a null URI is turned away here instead of
        // throwing.
        if (fileUri == null) {
            return null;
        }
        CacheItem item = items.get(fileUri);
        if (item == null && create) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    /** The listener hears only of a status that differs from the one the entry had. */
    public void setStatus(final String fileUri, final CacheItem.CacheStatus status) {
        CacheItem item = item(fileUri, true);
        if (item != null && item.status != status) {
            item.status = status;
            // The listener is read into a local once, so a listener cleared after the null check
            // is not called.
            CacheService.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fileUri, status);
            }
        }
    }

    public CacheItem.CacheStatus getStatus(final String fileUri) {
        // A URI without an entry reads from CacheItem.empty() instead.
        return getItem(fileUri).status;
    }

    public void setCached(final String fileUri, final boolean cached) {
        CacheItem item = item(fileUri, true);
        if (item != null) {
            item.cached = cached;
        }
    }

    public boolean isCached(final String fileUri) {
        return getItem(fileUri).cached;
    }

    public boolean hasItem(final String fileUri) {
        return item(fileUri, false) != null;
    }

    public CacheItem getItem(final String fileUri) {
        CacheItem item = item(fileUri, false);
        return item != null ? item : CacheItem.empty();
    }

    /** The entry's file in the cache folder, or "" when it has no file name. */
    public String getPath(final String fileUri) {
        String fileName = getItem(fileUri).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        // For example, fileName "song.mp3" gives
        // ".../Android/data/com.music.armaanmaliksongs/files/audio_cache/song.mp3" under external
        // storage.
        return getFolderPath() + "/" + fileName;
    }

    /** Only an existing entry takes the progress. */
    public void setProgress(final String fileUri, final int progress) {
        CacheItem item = item(fileUri, false);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** The app's own folder on external storage, which needs no context and no permission. */
    public String getFolderPath() {
        // The package name is written out here, so it has to change along with the application id.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.music.armaanmaliksongs/files/audio_cache";
    }

    /**
     * The last segment of the URI's path (characters unfit for a file name made '_'), with "_1",
     * "_2"... before its extension while a file in the folder or an entry already has that name.
     */
    public String createFilename(final String uriString) {
        String name = Uri.parse(uriString).getLastPathSegment();
        // Only word characters, space, dot and hyphen are kept. For example, "My Song (1).mp3"
        // becomes "My Song _1_.mp3". A missing or empty segment becomes "audio".
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w .-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name like ".mp3" counts as having no extension, so it gets the suffix at
        // the end: ".mp3_1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String filename = name;
        // For example, if "song.mp3" and "song_1.mp3" are both taken, this gives "song_2.mp3".
        for (int count = 1; isTaken(filename); count++) {
            filename = base + "_" + count + extension;
        }
        return filename;
    }

    private boolean isTaken(final String filename) {
        // Both the folder and the entries count, so a name an entry holds before its file exists
        // is still not given out again.
        if (new File(getFolderPath(), filename).exists()) {
            return true;
        }
        // Iterating a ConcurrentHashMap view does not throw on concurrent change, but it may miss
        // entries added meanwhile.
        for (Iterator<CacheItem> values = items.values().iterator(); values.hasNext(); ) {
            if (filename.equals(values.next().fileName)) {
                return true;
            }
        }
        return false;
    }

    /** A different earlier file of the entry is deleted, and its entry is no longer cached. */
    public void setFilename(final String fileUri, final String filename) {
        CacheItem item = item(fileUri, true);
        if (item == null) {
            return;
        }
        // The old path must be taken before the name changes, because getPath reads the entry's
        // current name.
        final String oldPath = getPath(fileUri);
        item.fileName = filename;
        // An entry with no earlier file, or given the same name again, keeps its cached flag and
        // no file is deleted.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(fileUri))) {
            item.cached = false;
            if (new File(oldPath).exists()) {
                new FileDeleter(new FileDeleter.FileDeleteListener() {
                    @Override
                    public void onDeleted(boolean success) {
                        // The listener is read when the deletion reports back, not when it starts.
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onItemDeleted(fileUri, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    /** Entries of other whose URIs this map lacks are added; entries already here stay. */
    public void merge(final AudioCacheMap other) {
        for (Iterator<Map.Entry<String, CacheItem>> entries = other.items.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = entries.next();
            // The CacheItem objects are shared, not copied, so a later change through either map
            // shows in both.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
