/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * twice: in a volatile field and in private shared preferences. Because of the second copy, static
 * helpers such as readStatus, isLoading and isBusy can query progress from any ContextWrapper
 * without a service instance. Loading reads a file through a PlaylistLoader and keeps the result
 * in the static current playlist. Expanding builds a new playlist from that current one plus
 * string-array resources and can save it afterwards. Cancel intents are caught in onStartCommand
 * on the main thread, so they can flag work that is already running.
 */
package com.music.armaanmaliksongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio479702_PlaylistManager extends IntentService {
    /**
     * Each action name is the getActionPrefix value plus a suffix; calling the static method here
     * is fine during class initialisation because it only returns a literal.
     */
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; onHandleIntent falls back to it when a load
     * intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
            24L * 60L * 60L * 1000L;
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.armaanmaliksongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.music.armaanmaliksongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.music.armaanmaliksongs.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.music.armaanmaliksongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.music.armaanmaliksongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.armaanmaliksongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.music.armaanmaliksongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.music.armaanmaliksongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.music.armaanmaliksongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The preferences file that holds the persisted status has the same name as the action prefix.
     */
    private static final String PREFS_NAME =
            getActionPrefix();
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist set by a load or an expand outlives each service instance and is
     * read by expand and save requests handled later.
     */
    private static Playlist currentPlaylist = null;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so their STATUS extra
     * carries the value from the most recent setStatus call.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    // Set once a cancel has been requested.
    private volatile boolean cancelRequested = false;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager localBroadcastManager;

    public Audio479702_PlaylistManager() {
        super("Audio479702_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file read through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio479702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only in the FRESH case and null otherwise. For stale, failed, missing or
     * unreadable files it sets the matching status first. After a cancelled load it leaves LOADING
     * in place, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Load the persisted playlist.
            try {
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (loader.state
                            != Playlist.PlaylistLoader.LoaderState.FAILED) {
                        // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
                        // the start, the age exceeds the maximum and the result is STALE. A
                        // timestamp after the start gives a negative age and is also STALE.
                        long ageMillisecs = startMillisecs - loader.timestampMillis;
                        if (maxAgeMillisecs > 0
                                && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            Playlist playlist =
                                    new Playlist(loader);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the playlist is returned, so this runs
                            // before the PLAYLIST_LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name. The stored value can outlive the process, so it may
     * describe an earlier run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusStr = prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * The broadcast actions below spell this same prefix as literals, so changing it here does not
     * rename them.
     */
    public static String getActionPrefix() {
        return "com.music.armaanmaliksongs.Audio479702.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an ERROR broadcast
     * without opening a file. Otherwise the playlist is written through a loader whose state moves
     * from RUNNING to FINISHED or FAILED. Success sets SAVED and broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)));
                loader.write(out);
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.FINISHED;
            } catch (IOException e) {
                loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                // Rethrown after the loader is marked FAILED so the outer handler sets
                // ERROR_SAVING and broadcasts the error.
                throw e;
            } finally {
                // Flushing in finally writes out buffered data even on the success path; an
                // IOException from flush or close here is caught by the outer handler and reported
                // as ERROR_SAVING. The stream is closed even when flush fails.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is stored before the broadcast that follows it,
     * and a receiver calling readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so every caller calls setStatus first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager, and IntentService calls onCreate before it delivers
        // any intent to onHandleIntent.
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is not SAVING, a loader that is pending or running is marked cancelled.
        // An expander that is pending or running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish.
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Load the persisted playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so even a playlist read successfully is
                    // dropped once cancelRequested is set. The expander check also catches a
                    // cancel aimed at an expander from an earlier expand intent in this instance.
                    if (cancelRequested || (loader != null
                            && loader.isCancelled()) || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Resources resources = this.getResources();
                    // Each missing id defaults to 0. Resources.getStringArray throws for an
                    // unknown id, and nothing here catches it, so callers must supply all four
                    // ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still makes
                    // this true; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelRequested is checked only once, before building; a cancel that arrives
                    // during the build is seen later through expander.isCancelled.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null && resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // The expander takes the current playlist's own items, shuffle
                            // order, current index, extras, folder, modes and owner, so the
                            // expanded playlist starts from them.
                            expander.items = playlist.items;
                            expander.shuffleOrder = playlist.shuffleOrder;
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.extras = playlist.extras;
                            expander.path = playlist.folder;
                            expander.refreshMode = playlist.refreshMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.className = playlist.ownerClassName;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, each read from its own resource id.
                            expandedPlaylist =
                                    expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one becomes currentPlaylist just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            currentPlaylist = expandedPlaylist;
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the PLAYLIST_EXPANDED broadcast, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist, so a save before any successful load or
                // expand reaches savePlaylist with null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
