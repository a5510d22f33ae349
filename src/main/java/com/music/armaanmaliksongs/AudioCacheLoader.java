/*
 * Runs on the service's worker thread: read turns the whole file into an AudioCacheMap, and the
 * outcome word picks which broadcast action is sent. A file that fails to parse never reaches
 * AudioCacheService.
 */
package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME from the app's files folder, hands the map to AudioCacheService
 * under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * A request without this extra is echoed back as false.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.music.armaanmaliksongs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        } catch (JSONException e) {
            result = "ERROR";
        } catch (IllegalArgumentException e) {
            // CacheStatus.valueOf throws this for a status name the enum lacks.
            result = "ERROR";
        }
        // The action is the fixed prefix plus the outcome word, for example
        // "com.music.armaanmaliksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.music.armaanmaliksongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads a file that AudioCacheSaver.write made; the map has no listeners yet. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The whole file is buffered before parsing and decoded as UTF-8, the charset
        // AudioCacheSaver.write uses.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // getJSONObject, getBoolean, getString and getInt throw JSONException for a missing or
            // mistyped field, so one bad entry fails the whole load.
            JSONObject itemJson = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.cached = itemJson.getBoolean("cached");
            item.fileName = itemJson.getString("fileName");
            item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
            item.progress = itemJson.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
