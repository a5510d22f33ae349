/*
 * Copies a track into a public ringtone, notification or alarm folder and makes it the system
 * default, handling one request per intent on the IntentService worker thread. onHandleIntent
 * picks the folder from the type, open chooses where the bytes come from, and copy writes them
 * under the last path segment of the track's uri. The copy is then registered with MediaStore and
 * set as the default for that type. Every outcome ends in a single local broadcast with no extras,
 * so receivers tell success from failure only by its action.
 */
package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it to the public
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore, sets it as the
 * default of that type and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A missing extra leaves audioItem null; its first use then throws and the request ends in
     * BROADCAST_ERROR.
     */
    static final String EXTRA_AUDIO_ITEM = "com.music.armaanmaliksongs.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset uris are relative to this playlist folder; null or empty opens the asset by its uri
     * alone.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.music.armaanmaliksongs.SetRingtoneService.AUDIO_FOLDER";
    // 1, 2 or 4: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    static final String EXTRA_RINGTONE_TYPE = "com.music.armaanmaliksongs.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both broadcasts carry CATEGORY_DEFAULT, so a receiver's IntentFilter must add that category
     * or it matches neither.
     */
    static final String BROADCAST_RINGTONE_SET = "com.music.armaanmaliksongs.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.music.armaanmaliksongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            // Any value other than 1 or 2 lands in the Alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder is still missing, the FileOutputStream in copy
            // throws and the request ends in ERROR.
            dir.mkdirs();
            // Setting the same track again writes over the earlier copy, since the name is only
            // the last segment, e.g. a uri ending in a/b/song.mp3 gives song.mp3.
            File file = new File(dir, Uri.parse(audioItem.uri).getLastPathSegment());
            // open may download a remote track here on the worker thread; copy closes both streams
            // when it ends.
            this.copy(this.open(audioItem, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // The MIME type is guessed from the extension alone; an unknown extension puts null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For types 1, 2 and 4 exactly one of the three flags is true; IS_MUSIC is cleared for
            // every type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = this.getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set before is registered already; its old row goes first.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // insert gives null when the provider refuses the row; then no default is set and
            // ERROR is sent.
            Uri uri = resolver.insert(contentUri, values);
            if (uri != null) {
                // The default is the new content uri, not the file path.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            } else {
                action = BROADCAST_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure along the way, such as a missing item, an unreachable url, a missing
            // asset or a storage or provider error, ends here.
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A remote track is downloaded, an asset opens relative to the playlist folder (as the player
     * opens it), anything else is a file path.
     */
    private InputStream open(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isRemote()) {
            return new URL(audioItem.uri).openStream();
        }
        if (audioItem.isAsset()) {
            // Example: folder "p1" and uri "a.mp3" open assets/p1/a.mp3; a null or empty folder
            // opens a.mp3 at the assets root.
            return this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        return new FileInputStream(audioItem.uri);
    }

    /**
     * Streams in to file in 8192-byte chunks until read returns -1, replacing any existing file;
     * the finally closes both streams whether or not the copy finishes.
     */
    private void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
