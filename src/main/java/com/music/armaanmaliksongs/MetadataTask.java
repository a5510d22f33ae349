package com.music.armaanmaliksongs;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and hands the result to its callback. A
 * cancelled task calls nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // AsyncTask calls onCancelled instead of this for a cancelled task, so the callback is
        // never told of it.
        this.callback.onMetadataLoaded(trackMetadata);
    }

    public interface Callback {
        void onMetadataLoaded(TrackMetadata trackMetadata);
    }
}
