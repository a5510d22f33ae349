package com.music.armaanmaliksongs;

/**
 * How tracks are played; this app streams them.
 */
public enum PlayerType {
    /**
     * The sole constant, so any non-null PlayerType is STREAM.
     */
    STREAM
}
