package com.music.armaanmaliksongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it (START) to read its
 * state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions. Every change is told through local broadcasts.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener {
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.music.armaanmaliksongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.music.armaanmaliksongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.music.armaanmaliksongs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.music.armaanmaliksongs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.music.armaanmaliksongs.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.music.armaanmaliksongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.music.armaanmaliksongs.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.music.armaanmaliksongs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.music.armaanmaliksongs.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_PREFIX = "com.music.armaanmaliksongs.broadcast.";

    /**
     * The running instance, for the playlist manager's static hooks; null when none runs.
     */
    private static volatile AudioService running;

    /**
     * Position to seek to when the next track is prepared, used only with auto-resume on.
     */
    public int resumePosition;
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    private int playerType;
    /**
     * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 (no index given) makes play start at the first track.
     */
    private int pendingIndex = -1;

    /**
     * The playlist manager loaded a saved playlist. A PLAY waiting for that playlist takes it and
     * plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the playlist and player change on the thread where
        // onStartCommand and the player callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only a PLAY still waiting for this id takes the playlist; a load for any other
                // id is ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * The playlist manager rebuilt this playlist from the resource arrays into a new object, which
     * the screen hands over with setPlaylist; a service playing it goes on. A PLAY still waiting for
     * the saved copy of this playlist is dropped: the expansion answered its load instead.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Once this is cleared, a later onPlaylistLoaded for the same id no longer starts
                // playback.
                if (service != null && expanded != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // playerType is kept from the last PLAY and sent with every STATE_CHANGED broadcast.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id uses the playlist already held.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Another playlist: have the playlist manager load it, onPlaylistLoaded plays it.
                this.pendingPlaylistId = playlistId;
                this.pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request still waits; only onPlaylistLoaded for this id
                // can start it.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the waiting request.
                        this.pendingPlaylistId = null;
                    }
                }
            } else if (this.state == State.Paused && this.playlist != null && this.playlist.isCurrentIndex(index)) {
                this.mediaPlayer.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored in every other state, Preparing included.
            if (this.state == State.Playing) {
                this.mediaPlayer.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the service; because it is not sticky, the system does not restart
            // it.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null && this.playlist.previous()) {
                // previous() and next() move the current index, and play then starts that track. A
                // false return leaves everything as it was.
                play(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL here and AUTOMATIC in onCompletion let the playlist tell a skip apart from a
            // track ending.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it still points at this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the track at index from the beginning; an index with no track plays the first one.
     * Assets open relative to the playlist folder, anything else by its uri.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        // For example, index -1 or one past the end plays track 0. An empty playlist plays nothing
        // and keeps the current state.
        if (!this.playlist.isValidIndex(index)) {
            index = 0;
            if (!this.playlist.isValidIndex(index)) {
                return;
            }
        }
        // The previous player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        // The index is set before the broadcasts, so listeners reading the playlist see the new
        // track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        // The title goes out before the source opens, so it shows even when opening fails.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.music.armaanmaliksongs.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (this.currentItem.isAsset()) {
                String folder = this.playlist.folder;
                // For example, folder "music" with uri "a.mp3" opens the asset "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + this.currentItem.uri : this.currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it can be closed once
                // setDataSource returns.
                fd.close();
            } else {
                this.mediaPlayer.setDataSource(this.currentItem.uri);
            }
            // Preparing asynchronously keeps the main thread free, which matters most for network
            // tracks; onPrepared starts playback.
            this.mediaPlayer.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            // An IOException stops the player, sets Stopped and broadcasts ERROR with this
            // message.
            fail("Unable to play " + getTrackTitle() + " (" + e.getMessage() + ")");
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra("com.music.armaanmaliksongs.extra.ERROR_MESSAGE", message));
    }

    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            // The state is mirrored into the playlist, so holders of the playlist see it too.
            this.playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra("com.music.armaanmaliksongs.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A resumePosition of 0 or less starts at the beginning.
        if (this.autoResume && this.resumePosition > 0) {
            mp.seekTo(this.resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * A track that ends moves the playlist on as its repeat mode says; at the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist cannot advance, the player stops but the service keeps running.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getTrackTitle() + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This does not touch the player; a track already playing goes on.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while the player holds a prepared track, playing or paused.
     */
    public boolean isPrepared() {
        return this.state == State.Playing || this.state == State.Paused;
    }

    /**
     * True while a prepared track plays from the network.
     */
    public boolean isStreaming() {
        return isPrepared() && this.currentItem != null && this.currentItem.isRemote();
    }

    public int getCurrentPosition() {
        // The result is -1 unless a track is prepared, so the player is read only in Playing or
        // Paused.
        return isPrepared() ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? this.mediaPlayer.getDuration() : -1;
    }

    /**
     * The current track's title, its uri when it has none, or the "no track" text.
     */
    public String getTrackTitle() {
        if (this.currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = this.currentItem.title;
        return title != null && title.length() > 0 ? title : this.currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // A seek while preparing or stopped is ignored and nothing is broadcast.
            this.mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra("com.music.armaanmaliksongs.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF is returned when no playlist is held.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned when no playlist is held.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Clients build their start intents from these strings.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
