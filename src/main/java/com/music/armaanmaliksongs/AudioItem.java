package com.music.armaanmaliksongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, an absolute
 * file path, or an http(s) address.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    private AudioItem(Parcel in) {
        // The read order must match writeToParcel exactly: uri, title, description, type, artist,
        // album, year.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        trackType = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectsUtils.equal(a, b);
    }

    /**
     * Trimmed, scheme and host in lower case, no trailing '/'; null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        int scheme = s.indexOf("://");
        if (scheme > 0) {
            int pathStart = s.indexOf('/', scheme + 3);
            // With no path after the host, the whole string is scheme and host.
            if (pathStart < 0) {
                pathStart = s.length();
            }
            s = s.substring(0, pathStart).toLowerCase(Locale.ROOT) + s.substring(pathStart);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public boolean isRemote() {
        String s = uri.toLowerCase(Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** An asset is neither remote nor an absolute file path. */
    public boolean isAsset() {
        return !isRemote() && !uri.startsWith("/");
    }

    /** A remote file can be downloaded; a stream cannot. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsUtils.equal(uri, other.uri) && ObjectsUtils.equal(title, other.title)
                && ObjectsUtils.equal(description, other.description) && trackType == other.trackType
                && ObjectsUtils.equal(artist, other.artist) && ObjectsUtils.equal(album, other.album)
                && ObjectsUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // This hashes the same seven fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, trackType, artist, album, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // trackType is written by name and read back with valueOf, so it must not be null here.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * FILE is a whole audio file, STREAM a live stream (no download, metadata from its server).
     */
    public enum TrackType {
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Parses an entry of the Audio479702_track_types array ("file" or "stream"). */
        public static TrackType fromString(String s) {
            // Case and surrounding spaces are ignored. Any other word throws
            // IllegalArgumentException, and null throws NullPointerException.
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        }
    }
}
