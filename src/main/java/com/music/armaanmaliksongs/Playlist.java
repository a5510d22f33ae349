package com.music.armaanmaliksongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a shuffle order and the play modes. Playlists
 * with the same id are the same playlist (isSameAs), whichever object holds them: the screen's,
 * the expanded one, the loaded one and the service's.
 */
public class Playlist {
    public String id;
    public String title;
    /** Folder that asset uris are relative to. */
    public String folder;
    /** Where the tracks were expanded from. */
    public String sourcePath;
    public String ownerClassName;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Map<String, String> extras = new HashMap<>();
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes: the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex takes any int, so callers check with isValidIndex
     * or getCurrentItem's null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist the loader read from its file.
     */
    public Playlist(PlaylistLoader loader) {
        // The lists and the extras map are taken over, not copied: a change through this playlist
        // shows in the loader's and back.
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        folder = read.folder;
        sourcePath = read.sourcePath;
        ownerClassName = read.ownerClassName;
        refreshMode = read.refreshMode;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        extras = read.extras;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        currentIndex = read.currentIndex;
    }

    public static Playlist empty() {
        return new Playlist();
    }

    /**
     * True when the playlist can go through the playlist manager: the app has its files folder
     * to keep the saved playlist in. Otherwise it is built straight from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order (shuffleOrder in SHUFFLE mode, else list order); with
     * no current track it moves to the first. When a track ended (AUTOMATIC), ONE_TRACK keeps the
     * same track, ALL_TRACKS wraps to the first and OFF stops at the end: the index stays and the
     * result is false. A MANUAL next always wraps. False for an empty playlist.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track is current; with none it falls through and moves to
        // the first.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf(-1) is -1 in both modes (indexOf finds no -1), so with no current track
        // position is 0, the first in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // OFF at the end leaves currentIndex where it is and returns false, so the caller
            // stops.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last (also with
     * no current track). False for an empty playlist.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track position is -2, which wraps to the last: with 5 items, index 4, or
        // shuffleOrder.get(4).
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** A new random shuffle order over all items. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses Collections' default random source, so the order differs on each call.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Only ids count; two playlists whose ids are both null are the same.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectsUtils.equal(id, other.id);
    }

    private int positionOf(int index) {
        // In SHUFFLE, shuffleOrder must be a permutation of 0..size()-1; an index not in it reads
        // as position -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Throws IndexOutOfBoundsException if shuffleOrder is shorter than the position asked for.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum RefreshMode {
        AUTOMATIC,
        MANUAL
    }

    /** MANUAL: the user asked for the move; AUTOMATIC: a track ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Builds a playlist from the track arrays. The id, unless given, comes from the package and
     * the folder, so the same source always gives the same id.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FROM_RESOURCES
        }

        /**
         * Volatile so a cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String path;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public List<AudioItem> items = new ArrayList<>();
        public List<Integer> shuffleOrder = new ArrayList<>();
        public int currentIndex = -1;
        public Map<String, String> extras = new HashMap<>();
        private String id;
        private String title;
        private String packageName;

        public PlaylistExpander(Context context) {
            packageName = context.getPackageName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Replaces the tracks with one item per array index. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A new list, so the items list held before, perhaps by a built playlist, keeps its
            // tracks.
            items = new ArrayList<>();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one item per array index to a copy of the items, so a list taken from another
         * playlist is left as it was. Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves on; a CANCELLED expander stays cancelled and adds nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            List<AudioItem> list = new ArrayList<>(items);
            // titles, descriptions and types must be at least as long as files; a shorter one
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                list.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromString(types[i])));
            }
            items = list;
            return this;
        }

        /**
         * The playlist, with copies of the lists. A shuffle order that does not cover the items
         * is made anew.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Package "p.q" and path "songs" give "p.q/songs"; an expander made with an id keeps
            // it.
            playlist.id = id != null ? id : packageName + "/" + path;
            playlist.title = title;
            playlist.folder = path;
            playlist.sourcePath = path;
            playlist.ownerClassName = className;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.extras = new HashMap<>(extras);
            playlist.items = new ArrayList<>(items);
            playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            // Only the sizes are compared: a saved order of the right length is kept as is.
            if (playlist.shuffleOrder.size() != playlist.items.size()) {
                playlist.shuffle();
            }
            playlist.currentIndex = currentIndex;
            // Only RUNNING becomes FINISHED; PENDING, CANCELLED and FROM_RESOURCES stay as they
            // are.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file: JSON text holding the save time (timestampMillis) and the
     * whole playlist. The playlist manager sets state CANCELLED to cancel.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the playlist manager may set CANCELLED from another thread while load
         * runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written. */
        public long timestampMillis;
        /** The playlist to write, or the one read. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's private file. State FINISHED when read; FAILED with the exception when
         * the file is missing (FileNotFoundException) or unreadable (IOException, also for text
         * that is not a playlist); left CANCELLED, with nothing read, when cancelled meanwhile.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The chunk read when a cancel is seen is dropped, and reading stops.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Leaves state CANCELLED and the previous playlist and timestamp untouched.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                long timestamp = json.getLong("timestampMillis");
                Playlist read = fromJson(json.getJSONObject("playlist"));
                // fromJson stops adding items once cancelled, so this check keeps a partly read
                // playlist from being kept.
                if (isCancelled()) {
                    return;
                }
                // Fields change only after the whole file has parsed, so a failed load leaves the
                // earlier result.
                timestampMillis = timestamp;
                playlist = read;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type for every failure.
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                // an enum name that is not one of ours
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void write(DataOutputStream out) throws IOException {
            // Set before writing, so it changes even when the write fails.
            timestampMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestampMillis", timestampMillis);
                json.put("playlist", toJson(playlist));
                // out is neither flushed nor closed here; the caller owns it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value removes the key, so null fields are absent from the file and fromJson's
            // optString(..., null) reads them back as null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("sourcePath", p.sourcePath);
            json.put("ownerClassName", p.ownerClassName);
            json.put("refreshMode", p.refreshMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("extras", new JSONObject(p.extras));
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.items.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("trackType", item.trackType.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.sourcePath = json.optString("sourcePath", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // valueOf throws IllegalArgumentException for an unknown name, which load turns into
            // FAILED; a missing key throws JSONException.
            p.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Not checked against the item count; for an index out of range, getCurrentItem gives
            // null.
            p.currentIndex = json.getInt("currentIndex");
            JSONObject extras = json.getJSONObject("extras");
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                p.extras.put(key, extras.getString(key));
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            // Stops early when cancelled; load then discards the result.
            for (int i = 0; i < items.length() && !isCancelled(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
