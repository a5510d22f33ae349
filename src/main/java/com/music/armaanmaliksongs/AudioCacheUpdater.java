package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached and DOWNLOADED with the file PATH in the cache file
 * AUDIO_CACHE_FILENAME (the map AudioCacheService holds for it, else the file, else a new map),
 * writes the file, and broadcasts SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    // Apart from AudioCacheSaver's and AudioCacheService's notifications.
    private static final int NOTIFICATION_ID = 47970202;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This uses the saver's notification under its own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (intent == null
                || !"com.music.armaanmaliksongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.armaanmaliksongs.extra.KEY");
        String path = intent.getStringExtra("com.music.armaanmaliksongs.extra.PATH");
        String result = "SAVED";
        try {
            // The held map is preferred, so changes made in memory since the last save are written
            // along with this one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; any other read error gives ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored, and getPath rebuilds the path in the cache folder, so
            // PATH has to lie in that folder. This call must come before setCached: a changed name
            // clears the cached flag.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        } catch (JSONException e) {
            result = "ERROR";
        } catch (IllegalArgumentException e) {
            // This catches CacheStatus.valueOf meeting an unknown status name in the file.
            result = "ERROR";
        }
        Intent reply = new Intent("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is echoed, so the receiver gets the file name, KEY and PATH back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
