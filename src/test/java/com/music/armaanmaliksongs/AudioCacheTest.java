/*
 * Drives AudioCacheService through its real jobs. An AppHost stands in for the system, a local
 * HttpServer serves a 20000-byte body at three paths, and a receiver on the app's
 * LocalBroadcastManager collects every AudioCache reply into replies, which reply and replies
 * filter by action. Most tests send an intent through host.run or call the service directly, then
 * pump so helper services and the main looper run before asserting on item status, files and
 * replies. Only the cancel test runs a download on its own thread, using the two latches to hold
 * the slow response open mid-body. The last two tests check AudioCacheMap on its own.
 */
package com.music.armaanmaliksongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService's jobs run as the app joins them, with the host running the helper services
 * it starts and a server on 127.0.0.1 serving the files; then the map's rules and the reply
 * branches the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the actions, broadcasts and extras the tests build; the three extras below
     * are the keys the service reads and writes.
     */
    private static final String P = "com.music.armaanmaliksongs.";
    private static final String URI = P + "extra.FROM_URI";
    private static final String PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * firstPartSent opens once slow.mp3 has sent 8192 bytes; sendTheRest lets that handler send
     * the remaining 11808.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch sendTheRest = new CountDownLatch(1);
    /**
     * Filled on the main looper by the receiver registered in setUp, in arrival order.
     */
    private final List<Intent> replies = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AppHost host;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks for any free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", true));
        server.createContext("/page.html", exchange -> serve(exchange, "text/html; charset=UTF-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The maps are static, so none is left from another test.
        for (String name : new String[]{"audio_cache.dat", "Audio479702_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // AppHost clears the LocalBroadcastManager instance, so the receiver must be registered
        // after the host is built or it would sit on the discarded instance.
        host = new AppHost();
        app = host.app;
        // The same instance the host binds and runs start intents on, so tests read its state
        // directly.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter without CATEGORY_DEFAULT matches no broadcast that carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow handler still waiting, so its thread is not left blocked for up to 10
        // seconds.
        sendTheRest.countDown();
        server.stop(0);
    }

    /** 20000 bytes; slow sends 8192 of them and the rest once the test says so. */
    private void serve(HttpExchange exchange, String type, boolean slow) throws IOException {
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is announced first, so a client sees 20000 expected even while slow
        // holds back the rest.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int part = slow ? 8192 : body.length;
        out.write(body, 0, part);
        out.flush();
        if (slow) {
            firstPartSent.countDown();
            try {
                // After at most 10 seconds the rest is sent either way.
                sendTheRest.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, part, body.length - part);
        }
        out.close();
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private List<Intent> replies(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : replies) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent reply(String action) {
        List<Intent> found = replies(action);
        // The latest reply with that action, or null when none came.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void downloadFetchesTheFileOnceIntoTheCacheFolder() {
        String uri = base + "/song.mp3";
        host.run(action("DOWNLOAD", URI, uri));
        // The second DOWNLOAD for the same uri starts no new job: the item is already QUEUED and
        // only one started service is recorded.
        host.run(action("DOWNLOAD", URI, uri));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(uri).status);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // pump runs the downloader job and idles the looper so its reply reaches the service and
        // then the receiver.
        host.pump();

        String path = reply("DOWNLOADED").getStringExtra(PATH);
        // The file takes the uri's last segment inside the map's folder.
        assertEquals(cache.cacheMap.getFolderPath() + "/song.mp3", path);
        assertEquals(20000, new File(path).length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An item cached with its file is answered from the cache.
        host.run(action("DOWNLOAD", URI, uri));
        // No job is started for an item already cached with its file; the service answers alone
        // and sets the status back to READY.
        assertNull(shadowOf(app).peekNextStartedService());
        host.pump();
        assertEquals(path, reply("ALREADY_IN_CACHE").getStringExtra(PATH));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() {
        String page = base + "/page.html";
        String missing = base + "/missing.mp3";
        // page.html is answered 200 but as text/html; missing.mp3 matches no context, so the
        // server answers 404.
        cache.downloadFile(page);
        cache.downloadFile(missing);
        host.pump();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(missing).status);
        // ERROR replies arrive in the order the jobs ran, and the FILE extra carries the reason
        // text.
        assertTrue(replies("ERROR").get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(replies("ERROR").get(1).getStringExtra(P + "extra.FILE").contains("404"));
        // The refused download leaves no file behind.
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        cache.downloadFile(uri);
        final Intent job = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // The job runs on its own thread, not through pump, so the test can send CANCEL while
        // onHandleIntent is blocked reading the slow body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the download is under way with its first 8192 bytes sent.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // What the screen's "cancel download" item sends; the system hands it to the running service.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(URI, uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFile);
        // Delivered to the running instance as a second start, hence startId 2.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the rest lets the worker's read stop blocking so it can finish.
        sendTheRest.countDown();
        worker.join(10000);
        // Idling runs what the worker posted to the main looper before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/song.mp3";
        cache.downloadFile(uri);
        host.pump();
        String path = cache.getItemPath(uri);
        // DELETE removes the file and the cached mark but keeps the item, now READY.
        host.run(action("DELETE", URI, uri));
        host.pump();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertEquals(path, reply("DELETED").getStringExtra(PATH));
    }

    @Test
    public void saveAndLoadKeepTheMapInItsFile() throws InterruptedException {
        // With an empty FILENAME, SAVE_CACHE writes to the service's currentFile, here a.dat.
        cache.currentFile = "a.dat";
        cache.setItemStatus("http://h/1.mp3", CacheItem.CacheStatus.QUEUED);
        host.run(action("SAVE_CACHE", FILENAME, ""));
        host.pump();
        assertEquals("a.dat", reply("SAVED").getStringExtra(FILENAME));

        // ONLY_IF_CHANGED saves only after a change newer than the last save.
        Intent ifChanged = action("SAVE_CACHE", FILENAME, "a.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.run(ifChanged);
        // Nothing changed since the save, so no saver job is started.
        assertNull(shadowOf(app).peekNextStartedService());
        // The service stamps changes and saves with the wall clock.
        Thread.sleep(10);
        cache.setItemStatus("http://h/1.mp3", CacheItem.CacheStatus.DOWNLOADING);
        host.run(ifChanged);
        host.pump();
        // The change after the first save makes this second save run.
        assertEquals(2, replies("SAVED").size());

        // Unsaved changes give way to the file; entries only the old map has are kept.
        AudioCacheMap before = cache.cacheMap;
        cache.setItemStatus("http://h/1.mp3", CacheItem.CacheStatus.PAUSED);
        cache.setItemStatus("http://h/2.mp3", CacheItem.CacheStatus.STOPPED);
        // Dropping the in-memory map for a.dat makes LOAD_CACHE read the file from disk.
        AudioCacheService.putCacheMap("a.dat", null);
        host.run(action("LOAD_CACHE", FILENAME, ""));
        host.pump();
        assertEquals("a.dat", reply("LOADED").getStringExtra(FILENAME));
        assertNotSame(before, cache.cacheMap);
        // 1.mp3 comes back as last saved, DOWNLOADING, not the unsaved PAUSED; 2.mp3 was never
        // saved, so the old map's STOPPED stays.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem("http://h/1.mp3").status);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("http://h/2.mp3").status);
    }

    @Test
    public void aServiceWithNoCacheFileTakesTheOneItLoadsAndCanLoadItAgain() throws Exception {
        // Written straight to b.dat through the saver, without the service.
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setStatus("http://h/0.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.write(app, "b.dat", stored);
        host.run(action("LOAD_CACHE", FILENAME, "b.dat"));
        host.pump();
        // With no currentFile of its own, the service adopts the file it loaded.
        assertEquals("b.dat", cache.currentFile);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem("http://h/0.mp3").status);
        host.run(action("LOAD_CACHE", FILENAME, "b.dat"));
        host.pump();
        // Loading the same file again still answers LOADED.
        assertEquals(2, replies("LOADED").size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        cache.currentFile = "a.dat";
        String uri = base + "/song.mp3";
        // The service fires this broadcast when the download ends; the test then finds it among
        // the app's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.download(uri, false, true, autoplay);
        // The switch happens before the job runs; the finished download must still land in a.dat,
        // which the test reads back from disk.
        cache.switchCache("b.dat", false);
        host.pump();

        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertEquals(saved.getPath(uri), reply("DOWNLOADED").getStringExtra(PATH));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The map now in use, for b.dat, never gets the item.
        assertFalse(cache.cacheMap.hasItem(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void bindingSwitchesToTheSharedCacheAndMergesTheScreensCache() throws Exception {
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setStatus("http://h/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // The screen's own cache file, which binding merges into the shared map and then deletes.
        AudioCacheSaver.write(app, "Audio479702_cache.dat", screens);
        AudioCacheMap shared = new AudioCacheMap(null);
        // tone_a is marked cached but its file is never made; tone_e's file is created below;
        // tone_c_sharp is marked PLAYING.
        shared.setFilename("tone_a.wav", "gone.wav");
        shared.setCached("tone_a.wav", true);
        shared.setStatus("tone_c_sharp.wav", CacheItem.CacheStatus.PLAYING);
        shared.setFilename("tone_e.wav", "kept.wav");
        shared.setCached("tone_e.wav", true);
        new File(shared.getFolderPath()).mkdirs();
        assertTrue(new File(shared.getFolderPath(), "kept.wav").createNewFile());
        // Placed in memory only, so the service is expected to switch to this very instance.
        AudioCacheService.putCacheMap("audio_cache.dat", shared);

        // Launching binds the service, which switches to audio_cache.dat and merges the screen's
        // file.
        host.launch();
        assertEquals("audio_cache.dat", cache.currentFile);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem("http://h/old.mp3").status);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem("tone_c_sharp.wav").status);
        assertFalse(app.getFileStreamPath("Audio479702_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio479702_cache.dat"));

        // On the next start the playlist is there: a cached entry whose file is gone loses the
        // mark, one whose file is in the cache folder keeps it, and a track marked playing that
        // the player is not playing is stopped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity goes through stop and restart without being recreated.
        host.controller.stop().restart();
        host.pump();
        assertFalse(cache.isCached("tone_a.wav"));
        assertTrue(cache.isCached("tone_e.wav"));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("tone_c_sharp.wav").status);
    }

    @Test
    public void loaderRepliesReachOnlyTheirOwnJob() throws Exception {
        host.run(action("LOAD_CACHE", FILENAME, "b.dat"));
        host.pump();
        try (OutputStream out = app.openFileOutput("c.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        host.run(action("LOAD_CACHE", FILENAME, "c.dat"));
        host.pump();
        // b.dat was never written in this test and c.dat is not a cache, so each load gives one
        // ERROR; a count of exactly two shows each job passed on only its own loader's reply.
        assertEquals(2, replies("ERROR").size());

        // A missing file to merge is only marked as missing.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "d.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        host.pump();
        // Still two: the missing merge file added no ERROR.
        assertEquals(2, replies("ERROR").size());
        assertTrue(AudioCacheService.isNotFound(app, "d.dat"));

        // A saver reply for a file no save is running for is not passed on.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, "e.dat"));
        host.pump();
        // No SAVED reply is passed on.
        assertNull(reply("SAVED"));
    }

    @Test
    public void theMapTellsRealStatusChangesAndMergesOnlyMissingEntries() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);
        map.setStatus("u", CacheItem.CacheStatus.QUEUED);
        map.setStatus("u", CacheItem.CacheStatus.QUEUED);
        map.setStatus("u", CacheItem.CacheStatus.DOWNLOADING);
        // The listener hears only real changes; the repeated QUEUED is not reported.
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING"), heard);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("u", CacheItem.CacheStatus.ERROR);
        other.setStatus("w", CacheItem.CacheStatus.PAUSED);
        // merge keeps u's own DOWNLOADING over other's ERROR and adds only w, which map lacked.
        map.merge(other);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, map.getStatus("u"));
        assertEquals(CacheItem.CacheStatus.PAUSED, map.getStatus("w"));
    }

    @Test
    public void filenamesKeepTheExtensionAndNeverClash() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener given to the constructor is told of each file deletion as uri, path and
        // outcome.
        AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        String folder = map.getFolderPath();
        // The name is the last path segment with %20 decoded and the query dropped.
        assertEquals("My Song.mp3", map.createFilename("http://h/a/My%20Song.mp3?x=1"));

        map.setFilename("u", "song.mp3");
        assertEquals(folder + "/song.mp3", map.getPath("u"));
        // song.mp3 is already an entry's name, so _1 goes before the extension.
        assertEquals("song_1.mp3", map.createFilename("http://other/song.mp3"));
        new File(folder).mkdirs();
        assertTrue(new File(folder, "song_1.mp3").createNewFile());
        // song_1.mp3 now exists on disk, so _2 is picked: names clash with both map entries and
        // files in the folder.
        assertEquals("song_2.mp3", map.createFilename("http://other/song.mp3"));

        // A new file for an entry replaces its old one.
        assertTrue(new File(folder, "song.mp3").createNewFile());
        map.setCached("u", true);
        map.setFilename("u", "song_2.mp3");
        // The old file is deleted via the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "song.mp3").exists());
        // Giving u a new file clears its cached mark.
        assertFalse(map.isCached("u"));
        assertEquals(Arrays.asList("u " + folder + "/song.mp3 true"), deleted);
    }
}
