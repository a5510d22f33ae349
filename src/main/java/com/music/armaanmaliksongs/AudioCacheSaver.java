package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the map that AudioCacheService holds under FILENAME to that file in the app's files
 * folder, and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also the key under which AudioCacheService holds the map, and echoed in the reply.
     */
    static final String EXTRA_FILENAME = "com.music.armaanmaliksongs.extra.FILENAME";
    // Apart from the id of AudioCacheService's download notification, so neither removes the other.
    private static final int NOTIFICATION_ID = 47970201;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this is done here before any intent is handled.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // Having no map under that name is reported as ERROR, and the file is left as it was.
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            } catch (JSONException e) {
                result = "ERROR";
            }
        }
        // The result is the last segment of the action, so receivers filter on SAVED or ERROR.
        Intent reply = new Intent("com.music.armaanmaliksongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The quiet notification the cache's helper services show while in the foreground. */
    static Notification notification(Context context) {
        // On Android 8 and later, this notification shows only on a channel created with the id
        // "audio_cache".
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * The file is JSON text: one object per URI with its cached flag, file name, status name and
     * progress.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Iterator<Map.Entry<String, CacheItem>> entries = map.items.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = entries.next();
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("cached", item.cached);
            itemJson.put("fileName", item.fileName);
            // The status is stored by name so read can rebuild it with valueOf; renaming a status
            // makes older files unreadable.
            itemJson.put("status", item.status.name());
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        // MODE_PRIVATE overwrites the earlier file rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // UTF-8 matches what AudioCacheLoader.read decodes.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
