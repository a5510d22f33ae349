package com.music.armaanmaliksongs;

import android.content.Context;

/**
 * Playback preferences. The app has a single player type, so there is nothing to choose.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, whatever the context; there is no stored choice to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
