/*
 * Downloads a URL into a file on the IntentService worker thread and reports each stage through
 * LocalBroadcastManager. A start intent carries FROM_URI, TO_PATH, TIMESTAMP, ACCEPT_HEADER and
 * UNACCEPTABLE_MIME_TYPES, and onHandleIntent handles these one at a time. A CANCEL intent is
 * recorded in cancelTimes by onStartCommand on the main thread. The worker reads that map before
 * connecting and after every read. Every reply copies the request's extras, so the receiver can
 * tell which request it belongs to.
 */
package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time on a worker thread. Each step is
 * broadcast as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras, so
 * the receiver gets back everything it sent with the job.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent carries FROM_URI and may carry TIMESTAMP. Without a timestamp, the cancel
     * takes the time it arrived.
     */
    static final String ACTION_CANCEL = "com.music.armaanmaliksongs.FileDownloader.action.CANCEL";
    /**
     * Reply actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.music.armaanmaliksongs.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.music.armaanmaliksongs.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.music.armaanmaliksongs.extra.TIMESTAMP";
    // PROGRESS is sent at most this often.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // The time of the latest CANCEL for each URI: a download of the URI asked for (its TIMESTAMP) at
    // or before that time stops, whether it is running or still queued; later ones go ahead.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, before the first intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the download
        // running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // One time per URI, so a later cancel replaces an earlier one. A missing TIMESTAMP
            // uses the current time, which stops every request for that URI made so far.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its part in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.music.armaanmaliksongs.extra.TO_PATH");
        // Checked before connecting, so a request cancelled while still queued never opens a
        // connection and replies CANCELLED with zero bytes.
        if (isCancelled(intent, uriString)) {
            broadcast("CANCELLED", intent, 0, 0);
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.music.armaanmaliksongs.extra.ACCEPT_HEADER"));
            // Any status other than 200, including other 2xx codes, is reported as ERROR and no
            // file is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " from " + uriString);
                return;
            }
            String contentType = connection.getContentType();
            // Keeps the media type without parameters, in lower case. For example, "Audio/MPEG;
            // charset=x" becomes "audio/mpeg" before it is matched against the refused list. A
            // missing header gives "".
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.music.armaanmaliksongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(intent, "Not an audio file: " + mimeType + " from " + uriString);
                return;
            }
            // getContentLength gives -1 when the server does not state a length, and that -1 is
            // passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            broadcast("DOWNLOADING", intent, 0, total);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one 8192-byte buffer and the partial file is removed.
                    if (isCancelled(intent, uriString)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent, done, total);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
                    // After that, a chunk at 300 ms sends nothing and the next one at 500 ms or
                    // later sends again.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams are closed, so the file is complete when receivers act
            // on it.
            broadcast("DOWNLOADED", intent, done, total);
        } catch (IOException e) {
            // Any I/O failure, including a failed connect or write, removes the partly written
            // file before ERROR is sent.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request stops when its TIMESTAMP is at or before the latest cancel for its URI. With a
     * cancel at 1000, requests stamped 1000 or earlier stop and one stamped 1001 runs. A request
     * without TIMESTAMP counts as 0.
     */
    private boolean isCancelled(Intent request, String uriString) {
        Long cancelTime = cancelTimes.get(uriString);
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent reply = reply("ERROR", request);
        reply.putExtra("com.music.armaanmaliksongs.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(reply);
    }

    private void broadcast(String name, Intent request, long progressBytes, long totalBytes) {
        Intent reply = reply(name, request);
        reply.putExtra("com.music.armaanmaliksongs.extra.PROGRESS_BYTES", progressBytes);
        reply.putExtra("com.music.armaanmaliksongs.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(reply);
    }

    private static Intent reply(String name, Intent request) {
        Intent reply = new Intent(BROADCAST + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so every reply carries FROM_URI, TO_PATH and anything
        // else the sender added.
        reply.putExtras(request);
        return reply;
    }
}
