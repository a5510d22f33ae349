package com.music.armaanmaliksongs;

/**
 * What a SHOUTCAST server's status page says about its stream, or an asset's own title tag.
 * empty() is the shared "nothing known" instance; the screen tells it apart by identity.
 */
public class TrackMetadata {
    /**
     * Callers tell "nothing known" apart by identity with this instance, and all of them share it,
     * so its public fields must never be set.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    // status is 1 while the server has a source (online), 0 otherwise.
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The song being played, "" when none.
     */
    public String getSongTitle() {
        return this.songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
