/*
 * Runs the audio screen: a RecyclerView of tracks above a bar of play, pause, skip, seek, shuffle
 * and repeat controls, while AudioService does the playing. onStart binds to AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop undoes each of these;
 * commands reach the service as intents, and its state comes back through the binder and through
 * STATE_CHANGED, POSITION_CHANGED and related broadcasts. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by Audio479702_PlaylistManager, which hands
 * it over through a static slot and reports by broadcast to PlaylistManagerReceiver. Shuffle and
 * repeat modes live in a shared preferences file and are copied onto both the activity's and the
 * service's playlists. Long-press menus set a track as ringtone, notification or alarm after
 * write-settings and storage permission steps, share it, manage its download, or show its metadata
 * through managed dialogs 2 and 3.
 */
package com.music.armaanmaliksongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself to TrackListAdapter, whose row callbacks land in onTrackSelected and
 * onCreateTrackMenu, and serves as the click listener that onCreate attaches to each control
 * button.
 */
public class Audio479702
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.TrackClickListener,
TrackListAdapter.TrackContextListener {
    private static boolean initialized = true;
    /**
     * Static, so one navigator serves every instance; isParentReachable asks it, with the
     * "material" argument, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator sParentNavigator = new AndromoActivity.ParentNavigator();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to tell whether the placeholder is showing, and it is
     * saved and restored with the instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * Bound player service, taken from the binder in playerConnection. It is null before the first
     * connection and after onDestroy, and the bind completes asynchronously after onStart, so
     * nearly every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService succeeds in onStart until onStop unbinds; the disconnect
     * callback also clears it.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder. While it is null, several context-menu actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation task started each time the cache service connects; onStop cancels it so it
     * stops walking the playlist once the activity stops.
     */
    private PlaylistCacheTask pendingCacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog (id 2). showTrackInfo or the asset-failure path fill
     * these fields before showDialog(2), onPrepareDialog copies them into trackInfoView, and
     * onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. Non-null means a lookup is under way; it is
     * saved as a parcelable so onPrepareDialog can restart the lookup after recreation, and it is
     * cleared once results show or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose metadata fetch produced null. isNewHtml compares against it, so
     * a second lookup on the same stream skips the network fetch and shows empty metadata at once.
     * Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from the resource arrays; restored from instance state and checked in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start from track 0 once both the playlist and the service are present; consumed
     * by refreshList or onServiceConnected, whichever runs with both in place.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * put the progress view in place later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for manager-backed playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheService cacheClient;
    /**
     * These views are found lazily with findViewById and cached; onStop and playTrack null some of
     * them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, worked out in onCreate, or -1 if
     * absent. It selects the screen title used as share text when a track yields none.
     */
    int activityIndex = -1;
    /**
     * Ringtone request (1, 2 or 3) and playlist index parked while permission dialogs or the
     * system settings screen are open; -1 in both means nothing is pending. The outcome paths
     * reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyThemeColors replaces them from the theme or the
     * toolbar swatch.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding marks a bindService call whose
     * connection may not have arrived yet. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context-menu entries and the share action; each is checked both when
     * the menu is built and when an item is chosen.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity; metadata
     * callbacks use it for dialog changes.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * playlist and service are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it redraws the controls, then reconciles playlists:
     * if the service holds the same playlist the activity adopts the service's object, and if the
     * service holds none it receives the activity's. Pending autoplay requests run last because
     * they need both sides in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isTraceEnabled();
            // Coming back to a paused track of this playlist: the time label starts blinking to
            // show the pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist by isSameAs: the activity and its adapter switch to the
                    // service's instance, so the index and state they display are the ones the
                    // service changes.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // resumePosition goes to 0 here as on the other hand-overs in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(isDebugBuild());
                        isDebugBuild();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist or an empty one: it is given the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(isDebugBuild());
                }
                isDebugBuild();
                // An explicit track index takes precedence over the start-from-first request; both
                // flags are cleared so refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes audio_cache.dat the active cache file,
     * asks AudioCacheLoader to merge and delete this activity's own cache file when one is
     * present, and starts PlaylistCacheTask to reconcile item states with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // The literal is non-empty, so this block runs. With no map loaded the shared file is
            // switched to; with a map under no name the switch passes true; with a map under
            // another name that map is stored and written to its own file before the switch.
            // Nothing happens when the shared file is already current.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            // keep the previous cache before switching to the shared one
                            AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveCacheFile(cacheService.currentFile);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            AudioCacheService mergeService = audioCacheService;
            // The per-activity file is merged only when isNotFound reports it present and it is
            // not itself the active file; the loader is told to delete it after merging.
            if ("Audio479702_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio479702_cache.dat")
                    && !"Audio479702_cache.dat".equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.music.armaanmaliksongs.extra.FILENAME", "Audio479702_cache.dat");
                intent.putExtra("com.music.armaanmaliksongs.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // A new task on each connection; the field lets onStop cancel it.
            pendingCacheTask = new PlaylistCacheTask();
            pendingCacheTask.activity = Audio479702.this;
            pendingCacheTask.execute();
            isDebugBuild();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag here as well as in onStop lets the next onStart bind again after a
            // disconnect.
            cacheBound = false;
            cacheClient = null;
            isDebugBuild();
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, which gives the paused
     * blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playback runs: it moves the seek bar and current-time
     * label, then reposts itself only while the service is still playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
                isTraceEnabled();
            }
        }
    };

    /**
     * Builds share text. With a title, any non-empty artist, album and year are appended in that
     * order inside parentheses, separated by commas; remote items then get a space and their uri.
     * Without a title the uri alone is used. Example: title Intro, artist Band, no album, year Y
     * gives "Intro (Band, Y)". The result is always wrapped in the listening_to string, even when
     * the description is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add their uri after a space; local items use the title text alone.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Last step before setting a tone. It stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE and leaves the work to onRequestPermissionsResult, or, when the
     * permission is already held, calls setMediaAs at once and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already held, the action runs right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog comes first when the platform reports that a rationale should
            // be shown; OK then issues the request with the stored code, and Cancel or dismissal
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio479702.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio479702.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio479702.this.pendingRequestCode = -1;
                                Audio479702.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio479702.this.pendingRequestCode = -1;
                        Audio479702.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the tone kind, so onRequestPermissionsResult can tell
            // which type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1: {
                this.setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio479702_PlaylistManager to read the saved JSON playlist, passing the greatest age
     * the saved copy may have. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.music.armaanmaliksongs.Audio479702.PlaylistManager.action.LOAD", null, this, Audio479702_PlaylistManager.class);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.FILENAME", "Audio479702_playlist.json");
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of a track-info lookup: clears the task and pending item, then on the handler
     * closes the progress dialog and opens dialog 2. With real metadata the title gains the
     * stream's current song and a stream section lists status, listeners, peak, maximum and
     * bitrate; with null or the empty marker only the item's title and description show.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                String shoutcast;
                Audio479702.this.removeDialog(3);
                // TrackMetadata.empty() is compared by identity, so only that exact object counts
                // as no data.
                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    // Example: item title Radio and song title Tune become "Radio", an empty line,
                    // then "Tune", using the platform line separator.
                    Audio479702.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;
                    // A status of 0 reads as offline; any other value reads as online.
                    int statusText = trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcast = Audio479702.this.getString(statusText) + separator
                            + Audio479702.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator
                            + Audio479702.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator
                            + Audio479702.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator
                            + Audio479702.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                } else {
                    Audio479702.this.trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }
                Audio479702.this.trackInfoShoutcast = shoutcast;
                Audio479702.this.trackInfoArtist = "";
                Audio479702.this.trackInfoAlbum = "";
                Audio479702.this.trackInfoYear = "";
                Audio479702.this.trackInfoDescription = audioItem.description;
                Audio479702.this.trackInfoScrollY = 0;
                Audio479702.this.showingTrackInfo = true;
                Audio479702.this.showDialog(2);
                Audio479702.this.isNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * Shuffle on tints the button with the accent color and keeps its current drawable; sequential
     * resets the drawable and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's copy, stores it
     * under PLAYLIST_MODE in the shared preferences file, updates the button, and shows the
     * message if one is given. getShuffleMode reads that preference first, so it is the lasting
     * record of the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: the activity's order holds 10 entries and the service has 10 items, so
                // the order is copied; if the service held 12, the service playlist would shuffle
                // on its own instead.
                boolean copied = false;
                // reuse our shuffle order so both playlists stay in step
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the accent color set by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the button and
     * stores it under REPEAT_MODE, which getRepeatMode reads first. The toast is skipped for null
     * or empty text, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener takes both buttons; callers tell them apart by the which value
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playback runs on this activity's playlist; otherwise play
     * shows, even if the service is playing another playlist. Both buttons are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists in the
     * cache map's folder.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.cacheMap.getFolderPath(), fileName).exists();
    }

    /**
     * False for a null uri or for the uri of the last failed stream lookup; onPrepareDialog uses
     * it to skip repeated fetches.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step for tones when the app may not change system settings: it explains, then on OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks the stored request back up; Cancel or dismissal discard it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.music.armaanmaliksongs"));
                        Audio479702.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio479702.this.pendingRequestCode = -1;
                        Audio479702.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio479702.this.pendingRequestCode = -1;
                Audio479702.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on the
     * track it is playing. If the activity's playlist is out of step with the service's and the
     * new one is not isSameAs the service's, the service is left alone. Otherwise the new list's
     * index is moved to the service's current item, it takes the service's player state, and it
     * replaces the service's playlist with resumePosition reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                Playlist current = this.playlist;
                boolean same = true;
                // The two count as in step when they are the same object, or when every listed
                // field and the current index match.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectsUtils.equal(servicePlaylist.refreshMode, current.refreshMode) || !ObjectsUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectsUtils.equal(servicePlaylist.sourcePath, current.sourcePath) || !ObjectsUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectsUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectsUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectsUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectsUtils.equal(servicePlaylist.extras, current.extras)
                                || !ObjectsUtils.equal(servicePlaylist.items, current.items) || !ObjectsUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // Out of step and a different list altogether: return without giving the
                    // service the new playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index does not point at its current item in the new list,
                    // that item is looked up there. The search tries equals first, then a
                    // case-insensitive uri match.
                    if (index == -1 || !AudioItem.same(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        // Example: the service plays the item at index 3; the new list has an
                        // extra track at the front, so index 3 holds a different item and the
                        // search finds the playing one at 4.
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves -1, which fails isValidIndex, so the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist reports the service's state so list rows show whether its track
                // plays or pauses.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist yet, which simply installs the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    /**
     * -1 means take the accent from the toolbar theme's primary color; with no toolbar theme the
     * accent keeps its earlier value. The secondary color comes from the same theme with the
     * accent as fallback. Play, pause, prev, next, title and both times get the accent; the
     * shuffle and repeat buttons get the secondary color, which the indicator methods later
     * reapply per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeResId), this.accentColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * trackIndex is a playlist index; ringtoneType is RingtoneManager's ringtone, notification or
     * alarm type.
     */
    private void setMediaAs(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio; each failure ends with a long toast.
        // Otherwise the item, the playlist folder and the type go to SetRingtoneService, which
        // does the file and settings work.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device without a phone radio;
                    // notification and alarm sounds go ahead.
                    if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.music.armaanmaliksongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.music.armaanmaliksongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.music.armaanmaliksongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Time labels are looked up on first use, and the text is skipped when the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Starts a track by index: moves the playlist cursor, hands the playlist to the service and
     * sends the play action with TRACK_INDEX. The item is read through the adapter's playlist,
     * which refreshList keeps set to this.playlist; nothing is sent when that lookup fails or the
     * service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.music.armaanmaliksongs.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind again;
            // onServiceConnected then redraws the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    private static boolean isDebugBuild() {
        return false;
    }

    /**
     * Always "audio_event": the lower-cased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int label;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    label = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    label = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            label = R.string.alarm_sound;
        }
        return this.getString(label);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no_track comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView == null) return;
        this.trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A
     * skeleton playlist with path, refresh mode, the stored shuffle and repeat modes and this
     * class name goes into the manager's static slot, then EXPAND is sent with the array ids and a
     * save-after flag. The manager answers with PLAYLIST_EXPANDED; the refresh item shows progress
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.armaanmaliksongs.Audio479702.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio479702_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio479702/playlist_910415_762574_479702";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio479702_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479702_track_files);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479702_track_titles);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479702_track_descriptions);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479702_track_types);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.FILENAME", "Audio479702_playlist.json");
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows this.playlist in the list, restores the scroll row stored by savePlaybackPosition and
     * runs any pending autoplay. Autoplay needs both a playlist and the service; without them the
     * requests stay for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the shared file from
        // getPrefs that holds the modes.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another playlist
                // (&& binds tighter than ||); a pause on this playlist is left alone.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) return;
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE under a fixed name, so the
     * modes persist across screens and restarts.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.music.armaanmaliksongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent, so the playlist and service
     * fallbacks matter only if the preferences object is null. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) return repeatMode;
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as default, then the playlist,
     * then the service; valueOf throws on text that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) return shuffleMode;
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state name and current index, into the activity's private preferences; refreshList reads
     * listIndex back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager == null) return;
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Means the service holds a playlist isSameAs this one, whatever its play state: playing,
     * paused and stopped all count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS became a special grant on API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout; before the menu exists it only sets
     * progressWhenReady.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // menu not created yet; show progress once it is
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist: seeking is
     * enabled, and if prepared the bar's range becomes the duration, position and times show, a
     * placeholder title is filled, and the one-second updater starts while playing; then the seek
     * listener and buttons are set. Otherwise everything resets to no track, blinking stops and
     * the list redraws.
     */
    private void updatePlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is known or it is the no_track placeholder,
                // so now-playing text sent by the service stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getCurrentPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTimeText(currentText);
                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser filters out setProgress calls from the updater and broadcasts, so
                    // only drags seek; the label follows a drag even when the service plays
                    // another playlist.
                    if (fromUser && Audio479702.this.audioService != null) {
                        if (Audio479702.this.isPlayingThisPlaylist()) {
                            Audio479702.this.audioService.seekTo(progress);
                        }
                        Audio479702.this.setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts this.playlist in the manager's static slot and sends SAVE for the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.armaanmaliksongs.Audio479702.PlaylistManager.action.SAVE", null, this, Audio479702_PlaylistManager.class);
        intent.putExtra("com.music.armaanmaliksongs.PlaylistManager.extra.FILENAME", "Audio479702_playlist.json");
        Audio479702_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The running flag keeps a second call from posting the blink task twice.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delay);
                timer.running = true;
            }
        }
    }

    /**
     * Removes queued ticks and leaves the label visible; does nothing until the current-time view
     * has been found.
     */
    private void stopBlinking() {
        if (this.blinkTimer == null) return;
        if (this.currentTimeView == null) return;
        BlinkTimer timer = this.blinkTimer;
        timer.handler.removeCallbacks(timer.task);
        timer.running = false;
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies both buttons from the stored modes, used after a playlist arrives or the service
     * connects.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position plays
     * that track.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the playlist position, which
     * onContextItemSelected decodes. The info entry needs an item at that position; the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneItem && this.hasCellularRadio()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationItem) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmItem) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareItem) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio479702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant now holds and a request is
     * parked, the flow continues with the storage-permission step; without the grant the parked
     * request is dropped. Every code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents; prev and next
     * go to the service only when it holds this playlist, otherwise they just move this playlist's
     * cursor and redraw the list. Shuffle toggles on and off, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // Play hands over the playlist first, so the service plays this list even if it held
            // another; the track is this playlist's current index, or 0 without a playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.music.armaanmaliksongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.music.armaanmaliksongs.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Decodes entries by group id, with the item id as playlist position; -1 goes to the
     * superclass. Group 6 starts the info lookup through dialog 3, groups 1 to 4 set tones or
     * share, and groups 11 to 19 download, cancel, play, pause, stop, restart or delete a track.
     * Recognised groups return true; unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    // Tone groups check WRITE_SETTINGS first, then storage; both steps keep the
                    // group number and position as the pending request.
                    case 1: {
                        if (this.showRingtoneItem) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationItem) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmItem) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.showShareItem) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.describeTrack(audioItem);
                                    // The screen-title fallback applies when the built text is
                                    // empty.
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        // Fresh request codes keep each PendingIntent distinct;
                                        // PendingIntents that differ only in extras would
                                        // otherwise match an existing one.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist current = this.playlist;
                                        String title = audioItem.title;
                                        // The play intent carries the track index, playlist id,
                                        // manager prefix, title and a PendingIntent that reloads
                                        // the saved playlist; it is handed to the download as its
                                        // autoplay intent.
                                        Intent playIntent = new Intent("com.music.armaanmaliksongs.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.music.armaanmaliksongs.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.music.armaanmaliksongs.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.music.armaanmaliksongs.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.music.armaanmaliksongs.extra.PLAYLIST_MANAGER_PREFIX", Audio479702_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.music.armaanmaliksongs.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio479702_PlaylistManager.createLoadIntent(this, "Audio479702_playlist.json");
                                        playIntent.putExtra("com.music.armaanmaliksongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (this.audioCacheService != null) {
                                                // With the cache bound the download is queued
                                                // directly; otherwise AudioCacheService is started
                                                // with a DOWNLOAD intent carrying the same autoplay
                                                // intent.
                                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.music.armaanmaliksongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.music.armaanmaliksongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.music.armaanmaliksongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                // Cancel applies only to a download still queued or in progress;
                                // the uri, a timestamp and the active cache file name go to
                                // FileDownloader.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        AudioCacheService cacheService = this.audioCacheService;
                                        String uri = audioItem.uri;
                                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.music.armaanmaliksongs.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", uri);
                                                cancelIntent.putExtra("com.music.armaanmaliksongs.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.music.armaanmaliksongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                                cacheService.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Groups 14 and 15 both play the chosen track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop act only when the service holds this playlist and
                                // the chosen row is its current track.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 18: {
                                // Restart: for the current track the service seeks to 0 and the
                                // saved progress resets; for another row only the saved progress
                                // resets, which needs the cache service. The list redraws when
                                // something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.music.armaanmaliksongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Info lookup: the item is parked in pendingItem and dialog 3 shows;
                // onPrepareDialog starts the fetch.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, finds this activity's index, restores saved state and then
     * obtains the playlist: a manager-backed playlist is requested with loadPlaylist, a plain one
     * is built from the resource arrays and shown at once. Binding waits for onStart, so autoplay
     * requests made here are carried out later by onServiceConnected.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio479702_activity_title);
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Class names in the array are relative to the package, so the full class name is matched
        // against the package, a dot and each entry; no match leaves -1.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringInfo;
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // An unfinished info lookup counts as restoring track info, which lifts the playlist
            // age limit below.
            if (this.pendingItem != null) {
                restoringInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no second request is made; only the expandable flag
        // is recomputed on a fresh start, and refresh progress shows if an expansion is running.
        if (!Audio479702_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist is accepted if it is at most one day old, and at any age
                // when track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringInfo ? Audio479702_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio479702/playlist_910415_762574_479702";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = this.getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio479702_track_files), resources.getStringArray(R.array.Audio479702_track_titles), resources.getStringArray(R.array.Audio479702_track_descriptions), resources.getStringArray(R.array.Audio479702_track_types));
                playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: both flags get the same result.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio479702_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust music.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply others later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view with an OK button, 3 the indeterminate progress
     * while metadata loads. Closing dialog 2 either way clears showingTrackInfo; cancelling dialog
     * 3 cancels a running fetch and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio479702.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio479702.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio479702.this.metadataTask != null) {
                            Audio479702.this.metadataTask.cancel(true);
                            Audio479702.this.metadataTask = null;
                            Audio479702.this.pendingItem = null;
                            Audio479702.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item is kept and remembered only for
     * manager-backed playlists, and a progress view requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the overflow items; the shuffle choices leave handled false, so the superclass also
     * receives them. Share text comes from the service when it has a prepared track, with a remote
     * uri appended, else from this playlist's current item, else from the screen title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the list is rebuilt.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For 2 it copies the stored fields into the view, hiding heading,
     * divider and text of each empty section. For 3 it picks a fetch for pendingItem: streams use
     * BadHtmlFetchTask unless the uri just failed, assets use AssetMetadataTask on the file
     * descriptor, and others use ShoutcastFetchTask. Each path ends in showTrackInfo or a direct
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is not meant to show or the view has not been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position after layout
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio479702.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                                // A null result records the uri so the next lookup of this stream
                                // skips the fetch.
                                if (trackMetadata == null) {
                                    Audio479702.this.lastBadHtml = audioItem.uri;
                                }
                                Audio479702.this.showTrackInfo(audioItem, trackMetadata);
                            }
                        };
                        BadHtmlFetchTask task = new BadHtmlFetchTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Known failing stream: empty metadata shows the dialog without a fetch.
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                        Audio479702.this.showTrackInfo(audioItem, trackMetadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.metadataTask = task;
                    try {
                        String uri = audioItem.uri;
                        // A lookup restored after a rotation can come before the playlist is back;
                        // its folder is then the one the expanders give.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio479702/playlist_910415_762574_479702";
                        // Example: folder F and uri a.mp3 open "F/a.mp3"; an empty folder opens
                        // the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio479702.this.removeDialog(3);
                                    Audio479702.this.trackInfoTitle = audioItem.title;
                                    Audio479702.this.trackInfoShoutcast = "";
                                    Audio479702.this.trackInfoArtist = "";
                                    Audio479702.this.trackInfoAlbum = "";
                                    Audio479702.this.trackInfoYear = "";
                                    Audio479702.this.trackInfoDescription = audioItem.description;
                                    Audio479702.this.trackInfoScrollY = 0;
                                    Audio479702.this.showingTrackInfo = true;
                                    Audio479702.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                ShoutcastFetchTask task = new ShoutcastFetchTask(callback);
                this.metadataTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, as when the lookup already finished: the leftover progress dialog
            // is removed, posted so it happens after the current prepare returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio479702.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all and anything else
     * to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. On a grant the parked index is used; on
     * denial nothing is set. Both pending fields are cleared in every case, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The index stored in pendingTrackIndex is used.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from being stopped with a manager-backed playlist: the ad is refreshed and the
     * manager's last status chooses an action. EXPANDED expands again and SAVED reloads with the
     * default age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio479702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(Audio479702_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the state onCreate reads back under the same keys. The scroll offset is read from the
     * live dialog view only while the dialog shows; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so repeated starts do
     * not bind or register twice, then redraws the controls from whatever state is known. onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action binds to AudioService, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.music.armaanmaliksongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.armaanmaliksongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // Marked bound from the bind on, so onStop releases a bind that has not connected yet.
            this.cacheBound = this.bindService(new Intent("com.music.armaanmaliksongs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.armaanmaliksongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.armaanmaliksongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.armaanmaliksongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.armaanmaliksongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.armaanmaliksongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.armaanmaliksongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.music.armaanmaliksongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers, forgets cached views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio479702_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.pendingCacheTask != null) {
            this.pendingCacheTask.cancel(true);
            this.pendingCacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding does not stop a started service, so playback goes on in the background.
            // A bind that has not connected yet is released too.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Forgotten views are looked up again on their next use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * -1 means no toolbar color, so the controls' background is left alone; the accent is still
     * applied, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.music.armaanmaliksongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.armaanmaliksongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist, stamp
     * it with the stored modes, sync it to the service and redraw; LOADED also saves it back and
     * refreshes the controls, while EXPANDED ends refresh progress. NOT_LOADED falls back to
     * expanding from resources, and ERROR_EXPANDING ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service is updated only when bound and holding
                // either no playlist or one isSameAs the old playlist.
                if (Audio479702.this.audioService == null
                        || Audio479702.this.audioService.getPlaylist() != null && !Audio479702.this.audioService.getPlaylist().isSameAs(Audio479702.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio479702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio479702.this.getShuffleMode();
                Playlist loaded = Audio479702_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio479702.this.playlist = loaded;
                    // The stored modes replace whatever the loaded file held.
                    Audio479702.this.playlist.repeatMode = repeatMode;
                    Audio479702.this.playlist.shuffleMode = shuffleMode;
                    Audio479702.this.syncServicePlaylist(Audio479702.this.playlist);
                    Audio479702.this.refreshList();
                    Audio479702.this.updateModeIndicators();
                    Audio479702.this.savePlaylist();
                    if (updateService) {
                        Audio479702.this.audioService.setPlaylist(Audio479702.this.playlist);
                        Audio479702.this.audioService.resumePosition = 0;
                    }
                    isUiRefreshEnabled();
                    Audio479702.this.updatePlaybackUi();
                    isTraceEnabled();
                    if (Audio479702.this.audioService != null && Audio479702.this.isPlayingThisPlaylist()
                            && Audio479702.this.audioService.getState() == AudioService.State.Paused) {
                        Audio479702.this.startBlinking();
                    }
                    isDebugBuild();
                }
                return;
            }
            if ("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio479702.this.expandPlaylist();
                return;
            }
            if ("com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio479702.this.audioService == null
                        || Audio479702.this.audioService.getPlaylist() != null && !Audio479702.this.audioService.getPlaylist().isSameAs(Audio479702.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio479702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio479702.this.getShuffleMode();
                Playlist expanded = Audio479702_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio479702.this.playlist = expanded;
                    Audio479702.this.playlist.repeatMode = repeatMode;
                    Audio479702.this.playlist.shuffleMode = shuffleMode;
                    Audio479702.this.syncServicePlaylist(Audio479702.this.playlist);
                    Audio479702.this.refreshList();
                    Audio479702.this.updateModeIndicators();
                    if (updateService) {
                        Audio479702.this.audioService.setPlaylist(Audio479702.this.playlist);
                        Audio479702.this.audioService.resumePosition = 0;
                    }
                    isDebugBuild();
                }
                Audio479702.this.hideRefreshAction();
                return;
            }
            if (!"com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.armaanmaliksongs.Audio479702.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.music.armaanmaliksongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio479702.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugBuild();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects service broadcasts in the controls, ignoring all of them unless the service
         * holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio479702.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.music.armaanmaliksongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.music.armaanmaliksongs.extra.STATE");
                intent.getIntExtra("com.music.armaanmaliksongs.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with the pause button and a zeroed bar; Stopped
                // resets the bar and blanks any title except the placeholder; Playing redraws
                // everything; Paused shows play and starts the blink. The list redraws after any
                // state change so rows show the new state.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (Audio479702.this.audioService != null) {
                            Audio479702.this.setTrackTitle(Audio479702.this.audioService.getTrackTitle());
                        }
                        Audio479702.this.updatePlayPauseButtons(true);
                        Audio479702.this.stopBlinking();
                        if (Audio479702.this.seekBar != null) {
                            Audio479702.this.seekBar.setProgress(0);
                        }
                        Audio479702.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio479702.this.resetSeekBar();
                        Audio479702.this.updatePlayPauseButtons(false);
                        Audio479702.this.stopBlinking();
                        if (Audio479702.this.statusText != null
                                && !Audio479702.this.statusText.equals(Audio479702.this.getString(R.string.no_track))) {
                            Audio479702.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isUiRefreshEnabled();
                        Audio479702.this.updatePlaybackUi();
                        Audio479702.this.updatePlayPauseButtons(true);
                        Audio479702.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio479702.this.updatePlayPauseButtons(false);
                        Audio479702.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio479702.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.music.armaanmaliksongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio479702.this.seekBar != null) {
                    // The position is in the bar's units, since the bar's range was set from the
                    // service's duration.
                    int position = intent.getIntExtra("com.music.armaanmaliksongs.extra.SEEK_POSITION", 0);
                    Audio479702.this.seekBar.setProgress(position);
                    Audio479702.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                isTraceEnabled();
                return;
            }
            if ("com.music.armaanmaliksongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.music.armaanmaliksongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped and a real title
                // shows, incoming text blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (Audio479702.this.audioService != null && Audio479702.this.audioService.getState() == AudioService.State.Stopped
                            && Audio479702.this.statusText != null
                            && !Audio479702.this.statusText.equals(Audio479702.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio479702.this.getString(R.string.no_track);
                }
                Audio479702.this.setTrackTitle(text);
                return;
            }
            if (!"com.music.armaanmaliksongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.music.armaanmaliksongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an ERROR broadcast without one leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.music.armaanmaliksongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio479702.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and the player.
     * doInBackground reads the activity's fields directly and returns whether any record changed;
     * onPostExecute, on the main thread, then redraws the list. isCancelled is checked per item,
     * so the cancel in onStop ends the loop early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio479702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available, since the files only need to be checked,
                // not written.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean canDownload = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    // With the service bound, each downloaded item is checked against disk, and
                    // the track the service is on gets its playing state recorded.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Uris are normalized and compared ignoring case to find the
                                // service's current item.
                                isCurrentItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is dropped when storage is gone or the file is
                                    // missing; a DOWNLOADED record without the flag regains it if
                                    // the file exists, or falls back to NONE if not.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are sent to download again when a connection
                                // exists; a PLAYING or STREAMING mark on any other track becomes
                                // STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other state its record is left as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-flag checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; nothing redraws if the task was cancelled
         * or no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
