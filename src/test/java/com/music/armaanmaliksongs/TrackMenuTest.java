/*
 * Drives the long-press track menu of the Audio479702 activity under Robolectric. Each test
 * long-presses a row, picks an entry, answers the dialogs and checks dialog text, toasts, started
 * intents or broadcasts. A local HttpServer serves status pages and files, and counts requests in
 * hits, so tests can prove that a lookup is not repeated after rotation or cancelling. The
 * ringtone, notification and alarm entries go through the write-settings and storage permission
 * steps. Their results come back as local broadcasts, and MediaStore inserts land in a provider
 * kept by the test.
 */
package com.music.armaanmaliksongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The track menu (long press on a row) of Audio479702. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Title resource of the menu entry that opens the track info dialog. choose matches it against
     * the menu's displayed text.
     */
    private static final int INFO = R.string.audio_context_menu_track_info;
    /**
     * Expected dialog text joins its lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Prefix of the service's result actions. It is stripped so that broadcasts reads as
     * RINGTONE_SET or ERROR.
     */
    private static final String RINGTONE = "com.music.armaanmaliksongs.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private AppHost host;
    private Audio479702 a;
    private HttpServer server;
    private MediaStoreProvider mediaStore;
    /**
     * Incremented on the HttpServer's handler thread and read on the test thread, hence volatile.
     */
    private volatile int hits;
    private final List<String> broadcasts = new ArrayList<>();

    /** The device's MediaStore: keeps the rows it gets. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Storage starts mounted. The test that needs missing storage switches it to unmounted
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        a = host.launch();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Port 0 lets the system pick a free port. serve reads that port back to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // One filter matches both result actions. The DEFAULT category is added so an intent
        // carrying it still matches.
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(RINGTONE, ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) stops without waiting. One test has already stopped the server to make a host
        // unreachable.
        server.stop(0);
    }

    /** Serves body at path on the 127.0.0.1 server; returns the server's base URL. */
    private String serve(String path, String text) {
        // The content length sent is the byte count of the body, not its character count.
        byte[] body = text.getBytes();
        // Each served path gets its own handler, but hits counts requests across all of them.
        server.createContext(path, exchange -> {
            hits++;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Returns only scheme, host and port, so callers append the path themselves.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private AudioItem item(int row) {
        // Returns the adapter's live item, so the helpers below change the displayed list in
        // place.
        return ((TrackListAdapter) a.recyclerView.getAdapter()).playlist.getItem(row);
    }

    private void stream(int row, String uri) {
        item(row).uri = uri;
        item(row).trackType = AudioItem.TrackType.STREAM;
    }

    /** Long-presses a row and picks the menu entry with that title; false when there is none. */
    private boolean choose(int row, int title) {
        // The menu is the latest dialog after the long press. Entries are compared by their
        // displayed text, and pump runs after the click so checks see the choice handled.
        a.recyclerView.getLayoutManager().findViewByPosition(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(a.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.pump();
                return true;
            }
        }
        // When the entry is absent, the menu is closed, so a refused entry leaves no menu open.
        menu.dismiss();
        return false;
    }

    /**
     * Rotates the screen. Robolectric's showDialog keeps dialogs out of the saved state, so the one
     * that was up is shown again here, as the platform's restore of managed dialogs does.
     */
    private void rotate(int dialog) {
        host.controller.recreate();
        // recreate replaces the activity instance, so a must be refreshed before showDialog. The
        // tests pass 2 for the info dialog and 3 for the progress dialog.
        a = host.controller.get();
        a.showDialog(dialog);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    private void setCanWrite(boolean canWrite) {
        // Write-settings access is driven through this app's AppOps mode. MODE_ERRORED stands for
        // no access.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                a.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndKeepsItOnRotation() {
        // The page holds comma-separated fields. The expected text reads 5 as listeners, 4 as
        // unique, 9 as peak, 100 as maximum and 128 as bitrate. Everything after the sixth comma,
        // comma included, stays one song title. The lookup goes to /7.html on the stream's host,
        // the only path served.
        String base = serve("/7.html", "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>");
        stream(0, base + "/;stream");
        assertTrue(choose(0, INFO));
        assertEquals("Tone A" + NL + NL + "Artist - Song, Live", text(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        // The description comes from the track itself, not from the status page.
        assertEquals("One second at 440 Hz", text(R.id.description_text));
        rotate(2);
        assertEquals("Tone A" + NL + NL + "Artist - Song, Live", text(R.id.title_text));
        // One request despite rotation shows that the rebuilt dialog reuses the fetched result.
        assertEquals(1, hits);
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndNotAskedAgain() {
        // A page without the fields leaves trackInfoShoutcast empty and marks the uri as bad.
        // Asking again about that stream makes no second request.
        String base = serve("/7.html", "<html><body>It works!</body></html>");
        stream(0, base + "/live");
        choose(0, INFO);
        assertEquals("", a.trackInfoShoutcast);
        rotate(2);
        answer(Dialog.BUTTON_POSITIVE);
        choose(0, INFO);
        assertEquals(1, hits);
        // a server that cannot be reached is asked again next time
        server.stop(0);
        stream(1, base + "/other");
        choose(1, INFO);
        // lastBadHtml still holds the first uri, so the failed connection to the stopped server
        // was not recorded as a bad page.
        assertEquals(base + "/live", a.lastBadHtml);
    }

    @Test
    public void remoteFileReadsTheStatusPageAndAssetItsOwnTitleTag() {
        // The lookup also runs for a remote file that is not of STREAM type. With nothing after
        // the sixth comma, the title text is just the track title.
        String base = serve("/7.html", "<html><body>0,0,0,32,0,64,</body></html>");
        item(1).uri = base + "/files/song.mp3";
        choose(1, INFO);
        assertEquals("Tone C Sharp", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith("Stream is offline"));
        answer(Dialog.BUTTON_POSITIVE);
        // Maps any asset file descriptor to the key "asset", so the shadow retriever returns the
        // tag title for row 0's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        choose(0, INFO);
        // Robolectric's showDialog shows a dialog made before without preparing it again
        assertEquals("Tone A" + NL + NL + "Tag Title", a.trackInfoTitle);
    }

    @Test
    public void aPendingLookupSurvivesRotationAndCancellingDropsIt() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is queued instead of run, so the lookup is still pending when the screen
        // rotates.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        String base = serve("/7.html", "<html><body>1,1,1,1,1,96,Song</body></html>");
        stream(0, base + "/");
        choose(0, INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        rotate(3);
        // A copy is iterated so tasks queued while running don't disturb the loop. The result
        // lands in the recreated activity's info dialog.
        for (Runnable r : new ArrayList<>(queued)) r.run();
        host.pump();
        assertEquals("Tone A" + NL + NL + "Song", text(R.id.title_text));
        answer(Dialog.BUTTON_POSITIVE);
        choose(0, INFO);
        // Cancelling the progress dialog and then running the queued task drops its result. hits
        // staying at 1 shows that no second request went out.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        queued.get(queued.size() - 1).run();
        host.pump();
        assertFalse(a.showingTrackInfo);
        assertEquals(1, hits);
    }

    @Test
    public void anAssetLookupPendingOnRotationIsDoneBeforeThePlaylistIsBack() {
        List<Runnable> queued = new ArrayList<>();
        // The lookup is queued before rotation, then the executor runs tasks inline so the
        // recreated activity's work finishes at once.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        choose(0, INFO);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the platform shows the saved dialog again before the manager has loaded the playlist
        host.controller.recreate();
        a = host.controller.get();
        // The progress dialog is restored before the playlist is loaded, yet the pending asset
        // lookup must still produce the tag title.
        a.showDialog(3);
        host.pump();
        assertEquals("Tone A" + NL + NL + "Tag Title", a.trackInfoTitle);
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionSteps() throws Exception {
        // With write access refused, the write-settings explanation comes first. Its positive
        // button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
        setCanWrite(false);
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(a.getString(R.string.write_settings_permission_request), text(android.R.id.message));
        answer(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setCanWrite(true);
        // Returning with access granted moves on to the storage permission request.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Grant result 0 is PERMISSION_GRANTED. The asset is then copied as tone_a.wav into
        // Ringtones at full size, inserted with IS_RINGTONE, and the system ringtone is set to the
        // uri from the provider's first insert.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        host.pump();
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav");
        assertEquals(a.getAssets().open("Audio479702/playlist_910415_762574_479702/tone_a.wav").available(), copy.length());
        assertEquals(Boolean.TRUE, mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("content://media/external/audio/media/1", Settings.System.getString(a.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareSendsTheListeningToText() {
        // A track with artist and year shares "Listening to <title> (<artist>, <year>)". The
        // remote row has neither, and shares its title followed by its uri.
        item(0).artist = "Armaan";
        item(0).year = "2010";
        choose(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone A (Armaan, 2010)", send.getStringExtra(Intent.EXTRA_TEXT));
        item(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C Sharp " + item(1).uri,
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionStepsThatAreRefusedSetNothing() {
        // A negative answer starts nothing. A positive answer followed by RESULT_CANCELED from
        // settings never reaches the storage request.
        setCanWrite(false);
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(Dialog.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getLastRequestedPermission());
        setCanWrite(true);
        // With a rationale flagged, the storage step explains itself first. The alarm entry
        // requests with code 3, and -1 (PERMISSION_DENIED) ends with no broadcast.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.file_save_permission_request), text(android.R.id.message));
        answer(Dialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{-1});
        host.pump();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void streamsPhonelessRingtonesAndMissingStorageAreRefused() {
        // Storage is granted so each refusal comes from the case under test: a stream gets a
        // toast, a phone-less device loses the ringtone entry, and unmounted storage gets a toast
        // before any copy.
        shadowOf(host.app).grantPermissions(STORAGE);
        stream(1, "http://127.0.0.1:1/");
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Storage is not available"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void ringtoneServiceCopiesARemoteTrackAndReportsAFailure() throws Exception {
        // A remote track is downloaded into Alarms under the last segment of its path, bell.mp3
        // here. The unreadable missing.wav then adds an ERROR after the first RINGTONE_SET.
        shadowOf(host.app).grantPermissions(STORAGE);
        item(2).uri = serve("/tones/bell.mp3", "abc") + "/tones/bell.mp3";
        choose(2, R.string.audio_context_menu_alarm_sound);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.mp3");
        assertEquals("abc", new String(Files.readAllBytes(copy.toPath())));
        item(1).uri = "missing.wav";
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
    }

}
