package com.music.armaanmaliksongs;

/**
 * Null-safe comparison used where playlists are compared field by field.
 */
public final class ObjectsUtils {
    private ObjectsUtils() {
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; null and a non-null value never are.
        return a == b || (a != null && a.equals(b));
    }
}
