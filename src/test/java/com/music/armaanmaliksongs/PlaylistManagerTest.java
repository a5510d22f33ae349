/*
 * Robolectric tests of Audio479702_PlaylistManager, run both through the launched screen and by
 * handing its intents straight to host.run or onHandleIntent. A receiver registered in the
 * constructor records every manager broadcast in heard, so each test asserts the exact order of
 * outcomes. Helpers build the playlist from the track arrays, write the JSON file with a chosen
 * timestamp, read it back and build load, save and expand intents. After each test the screen is
 * taken down and the receiver removed.
 */
package com.music.armaanmaliksongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager: the playlist kept by Audio479702_PlaylistManager, through the screen and the manager
 * service as the app joins them, then the file round trip and the status and age rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio479702_playlist.json";
    private static final String PREFIX = Audio479702_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final AppHost host = new AppHost();
    /** Each manager broadcast as "ACTION" or "ACTION:STATUS". */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio479702_PlaylistManager.EXTRA_STATUS);
            // Cuts PREFIX plus the ten characters of "broadcast.", so an ERROR broadcast with
            // status CANCELLED_LOADING is stored as "ERROR:CANCELLED_LOADING".
            heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
        }
    };

    /**
     * Registering in the constructor means the receiver is listening before a test launches the
     * screen, so the broadcasts of the very first start are captured.
     */
    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager is one instance for all tests: a screen left started would still listen. */
    @After
    public void stopListening() {
        // controller is null when a test never launched the screen.
        if (host.controller != null) {
            host.controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void firstStartExpandsTheArraysSavesThemAndListsThemWithNoTrackTitle() throws Exception {
        Audio479702 screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        String[] titles = screen.getResources().getStringArray(R.array.Audio479702_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        Playlist listed = listed(screen);
        assertTrue(listed.isSameAs(host.<AudioService>service(AudioService.class).getPlaylist()));
        assertEquals(listed.id, read().getJSONObject("playlist").getString("id"));
    }

    @Test
    public void aLaterStartListsTheSavedPlaylistWithItsCurrentTrack() throws Exception {
        Playlist saved = tracks();
        saved.setCurrentIndex(2);
        save(saved, DAY / 2);
        Audio479702 screen = host.launch();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(2, listed(screen).getCurrentIndex());
        assertEquals(3, listed(screen).size());
    }

    @Test
    public void refreshExpandsAndSavesAgainWithProgressOnTheRefreshItem() {
        Audio479702 screen = host.launch();
        heard.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void stoppingSavesTheModesUnlessTheManagerIsBusy() throws Exception {
        Audio479702 screen = host.launch();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        heard.clear();
        host.controller.pause().stop();
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        JSONObject playlist = read().getJSONObject("playlist");
        assertEquals("SHUFFLE", playlist.getString("shuffleMode"));
        assertEquals("ALL_TRACKS", playlist.getString("repeatMode"));

        host.controller.restart().resume();
        host.pump();
        // commit() writes synchronously, so the status is in place before the stop that follows.
        host.app.getSharedPreferences(PREFIX, 0).edit().putString("STATUS", "EXPANDING").commit();
        host.controller.pause().stop();
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        save(tracks(), 0);
        Audio479702_PlaylistManager manager = cancelledManager();
        manager.onHandleIntent(Audio479702_PlaylistManager.createLoadIntent(host.app, FILE));
        Audio479702_PlaylistManager.setCurrentPlaylist(tracks());
        cancelledManager().onHandleIntent(expandIntent());
        host.pump();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void errorsCarryTheirStatus() {
        host.run(new Intent(Audio479702_PlaylistManager.ACTION_LOAD, null, host.app, Audio479702_PlaylistManager.class));
        host.run(saveIntent(""));
        Audio479702_PlaylistManager.setCurrentPlaylist(null);
        host.run(expandIntent());
        host.pump();
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"), heard);
    }

    @Test
    public void theFileKeepsTheWholePlaylist() {
        Playlist playlist = tracks();
        playlist.title = "Songs";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.extras.put("key", "value");
        playlist.items.get(0).artist = "Artist";
        Audio479702_PlaylistManager.setCurrentPlaylist(playlist);
        host.run(saveIntent(FILE));
        host.run(Audio479702_PlaylistManager.createLoadIntent(host.app, FILE));
        Playlist loaded = Audio479702_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertEquals(fields(playlist), fields(loaded));
    }

    @Test
    public void aSavedPlaylistIsFreshUpToItsMaximumAge() throws Exception {
        // Pairs of file age and maximum age: half a day against a day loads, two days is stale, a
        // timestamp one hour in the future (DAY/24) is also stale, and a maximum age of 0 loads
        // even a two-day-old file.
        long[][] ageAndMaxAge = {{DAY / 2, DAY}, {2 * DAY, DAY}, {-DAY / 24, DAY}, {2 * DAY, 0}};
        for (long[] ages : ageAndMaxAge) {
            save(tracks(), ages[0]);
            host.run(loadIntent(ages[1]));
        }
        new File(host.app.getFilesDir(), FILE).delete();
        host.run(loadIntent(DAY));
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);
        // A file that is not JSON leaves ERROR_LOADING as the stored status.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        host.run(loadIntent(DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio479702_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aSavedPlaylistWithAnUnknownTrackTypeIsExpandedAgain() throws Exception {
        save(tracks(), 0);
        String text = read().toString().replace("\"FILE\"", "\"file\"");
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
        Audio479702 screen = host.launch();
        assertEquals(3, listed(screen).size());
        assertNotEquals(PlaylistStatus.LOADING, Audio479702_PlaylistManager.readStatus(host.app));
    }

    /** A device with no files folder to keep the playlist in. */
    @Implements(className = "android.app.ContextImpl")
    public static class NoFilesFolder extends ShadowContextImpl {
        /**
         * Returns null for every context, so the app has nowhere to keep a playlist file.
         */
        @Implementation
        protected File getFilesDir() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoFilesFolder.class)
    public void withoutAFilesFolderTheArraysAreListedWithoutTheManager() {
        // The three array tracks are listed and the manager sends no broadcast.
        Audio479702 screen = host.launch();
        assertEquals(3, listed(screen).size());
        assertEquals(Arrays.asList(), heard);
    }

    private static Playlist listed(Audio479702 screen) {
        return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * assertEquals compares these lists element by element with each field's equals.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.folder, p.sourcePath, p.ownerClassName, p.refreshMode, p.shuffleMode,
                p.repeatMode, p.extras, p.items, p.shuffleOrder, p.getCurrentIndex());
    }

    /** The playlist the screen builds from the track arrays. */
    private Playlist tracks() {
        Resources resources = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio479702/playlist_910415_762574_479702";
        expander.className = Audio479702.class.getName();
        // The four arrays go in the order files, titles, descriptions, track types.
        expander.setTracks(resources.getStringArray(R.array.Audio479702_track_files),
                resources.getStringArray(R.array.Audio479702_track_titles),
                resources.getStringArray(R.array.Audio479702_track_descriptions),
                resources.getStringArray(R.array.Audio479702_track_types));
        return expander.build();
    }

    /** Saves the playlist file as written ageMillis ago. */
    private void save(Playlist playlist, long ageMillis) throws Exception {
        // Serialises through PlaylistLoader, then overwrites timestampMillis with now minus the
        // age, so a negative age yields a future timestamp; mode 0 replaces any existing file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestampMillis", System.currentTimeMillis() - ageMillis);
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private JSONObject read() throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(host.app.getFilesDir(), FILE).toPath()), "UTF-8"));
    }

    private Audio479702_PlaylistManager cancelledManager() {
        // The service is created before onStartCommand delivers the cancel, with start id 1.
        Audio479702_PlaylistManager manager = Robolectric.buildIntentService(Audio479702_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audio479702_PlaylistManager.ACTION_CANCEL), 0, 1);
        return manager;
    }

    /**
     * The maximum age in milliseconds is passed with the fixed file name.
     */
    private Intent loadIntent(long maxAgeMillis) {
        return new Intent(Audio479702_PlaylistManager.ACTION_LOAD, null, host.app, Audio479702_PlaylistManager.class)
                .putExtra(Audio479702_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio479702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    private Intent saveIntent(String filename) {
        return new Intent(Audio479702_PlaylistManager.ACTION_SAVE, null, host.app, Audio479702_PlaylistManager.class)
                .putExtra(Audio479702_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        return new Intent(Audio479702_PlaylistManager.ACTION_EXPAND, null, host.app, Audio479702_PlaylistManager.class)
                .putExtra(Audio479702_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio479702_track_files)
                .putExtra(Audio479702_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio479702_track_titles)
                .putExtra(Audio479702_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio479702_track_descriptions)
                .putExtra(Audio479702_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio479702_track_types);
    }
}
