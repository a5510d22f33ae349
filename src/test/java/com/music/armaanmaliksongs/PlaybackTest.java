/*
 * Robolectric tests drive the track list screen launched through AppHost and check that
 * AudioService and the on-screen controls (title, times, seek bar, play and pause buttons, shuffle
 * and repeat indicators) stay in step. Each helper that acts, by tapping a row, clicking a view or
 * menu item, sending a broadcast or moving the clock, then calls host.pump() before the test reads
 * any state. The clock moves only through advance(), which idles the main looper, so track ends
 * and timers fire at exact points. A fresh screen and service reference are taken before every
 * test.
 */
package com.music.armaanmaliksongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: tracks play through AudioService and the screen's controls follow it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio479702 screen;
    private AudioService service;

    @Before
    public void launch() {
        host = new AppHost();
        screen = host.launch();
        service = host.service(AudioService.class);
    }

    /**
     * Measures and lays out the list with fixed 480 by 2000 bounds first, because
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out;
     * measure(0, 0) passes UNSPECIFIED specs.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.pump();
    }

    /**
     * Action and extra names are built from the app package prefix, and CATEGORY_DEFAULT is added,
     * so only a receiver whose filter lists that category matches the broadcast.
     */
    private void broadcast(String action, String extra, String value) {
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.music.armaanmaliksongs.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.music.armaanmaliksongs.extra." + extra, value));
        host.pump();
    }

    /**
     * Builds a PLAY request for track index 2 of the playlist with the given id, carrying a
     * PendingIntent that starts the manager's load of the file; PendingIntent.getService hands
     * back an existing token when the request code and intent match while ignoring extras, so the
     * request code is the file name length (12 for missing.json, 25 for the saved file) to keep
     * the two loads distinct.
     */
    private Intent playFromSaved(String id, String file) {
        Intent load = Audio479702_PlaylistManager.createLoadIntent(screen, file);
        return new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.music.armaanmaliksongs.extra.TRACK_INDEX", 2)
                .putExtra("com.music.armaanmaliksongs.extra.PLAYLIST_ID", id)
                .putExtra("com.music.armaanmaliksongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, file.length(), load, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Captures the service's current playlist before swapping in an empty one with id "other", so
     * the returned object is the screen's own list, which the service then no longer holds.
     */
    private Playlist holdOtherPlaylist() {
        Playlist own = playlist();
        Playlist other = Playlist.empty();
        other.id = "other";
        service.setPlaylist(other);
        return own;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    /**
     * Idling the main looper for the given time advances the test clock, so posted progress
     * updates, blink timers and track completion run as if that time had passed.
     */
    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Playlist playlist() {
        return service.getPlaylist();
    }

    /**
     * Preferences are opened in mode 0 (private); a key never written reads as null.
     */
    private String pref(String key) {
        return screen.getSharedPreferences("com.music.armaanmaliksongs.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItsAssetAndTheControlsFollow() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone C Sharp", service.getCurrentItem().title);
        assertEquals("Tone C Sharp", text(R.id.track_title));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        assertEquals("0:04", text(R.id.time_total));
        advance(2000);
        assertEquals("0:02", text(R.id.time_current));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000 && progress < 3000);
    }

    @Test
    public void aRemoteItemPlaysFromItsUrlAndAFailureShowsInTheTitleLine() {
        String url = "http://127.0.0.1:8/live.mp3";
        String broken = "http://127.0.0.1:8/broken.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(7000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("refused"));
        playlist().items.add(new AudioItem(url, "Live", "", AudioItem.TrackType.FILE));
        playlist().items.add(new AudioItem(broken, "Broken", "", AudioItem.TrackType.FILE));
        tapRow(3);
        assertTrue(service.isStreaming());
        assertEquals("0:07", text(R.id.time_total));
        tapRow(4);
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title).contains("refused"));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResets() {
        tapRow(0);
        advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        advance(500);
        boolean first = visible(R.id.time_current);
        advance(500);
        assertNotEquals(first, visible(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1000);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseTheListMark() {
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone C Sharp", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));

        // The service holds another playlist: only this list's current track moves.
        menu(R.id.stop);
        Playlist own = holdOtherPlaylist();
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, own.getCurrentIndex());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_current_marker).getVisibility());
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(2);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesIsKeptAndThePlayerFollowsTheShuffledOrder() {
        ImageView icon = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter offTint = icon.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(offTint, icon.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        java.util.List<Integer> order = playlist().shuffleOrder;
        tapRow(order.get(0));
        click(R.id.next);
        assertEquals((int) order.get(1), playlist().getCurrentIndex());
        advance(AppHost.TRACK_MILLIS);
        assertEquals((int) order.get(2), playlist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, icon.getColorFilter());
        // The menu items set a mode outright rather than toggling it: shuffle_mode_on after the
        // toggle turned it off stores SHUFFLE, and shuffle_mode_off stores SEQUENTIAL.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesIsKeptAndDecidesWhatATrackEndDoes() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        advance(AppHost.TRACK_MILLIS);
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        tapRow(2);
        advance(AppHost.TRACK_MILLIS);
        assertEquals(0, playlist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        advance(AppHost.TRACK_MILLIS);
        assertEquals(1, playlist().getCurrentIndex());
        tapRow(2);
        advance(AppHost.TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    @Test
    public void shareSendsThePlayingOrCurrentTrack() {
        tapRow(0);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackShowsThePausedSessionBlinking() {
        tapRow(1);
        advance(2000);
        click(R.id.pause);
        host.controller.stop();
        host.pump();
        host.controller.restart();
        host.pump();
        assertEquals("Tone C Sharp", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:04", text(R.id.time_total));

        host.controller.recreate();
        host.pump();
        screen = host.controller.get();
        assertEquals("Tone C Sharp", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        advance(500);
        boolean first = visible(R.id.time_current);
        advance(500);
        assertNotEquals(first, visible(R.id.time_current));
    }

    @Test
    public void theReceiverShowsNowPlayingTextOnlyForThisPlaylist() {
        tapRow(0);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Live show");
        assertEquals("Live show", text(R.id.track_title));
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
        assertEquals("No track selected", text(R.id.track_title));
        holdOtherPlaylist();
        broadcast("ERROR", "ERROR_MESSAGE", "elsewhere");
        assertEquals("No track selected", text(R.id.track_title));
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldWaitsForItsLoad() {
        String id = playlist().id;
        holdOtherPlaylist();
        // No saved file: the screen expands the arrays instead, and the waiting PLAY is dropped.
        host.run(playFromSaved(id, "missing.json"));
        host.pump();
        host.run(Audio479702_PlaylistManager.createLoadIntent(screen, "Audio479702_playlist.json"));
        host.pump();
        assertTrue(service.isStopped());

        host.run(playFromSaved(id, "Audio479702_playlist.json"));
        host.pump();
        assertEquals(id, playlist().id);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getTrackTitle());
    }

    @Test
    public void comingBackAfterATrackEndedAwayMarksTheTrackThatPlays() {
        tapRow(0);
        host.controller.pause().stop();
        host.pump();
        advance(AppHost.TRACK_MILLIS);
        host.controller.restart().resume();
        host.pump();
        assertEquals("Tone C Sharp", service.getTrackTitle());
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current_marker).getVisibility());
        click(R.id.next);
        assertEquals("Tone E", service.getTrackTitle());
    }
}
