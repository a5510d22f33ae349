package com.music.armaanmaliksongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (request codes) that are unique while the process lives.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE calls the ids wrap to negative numbers.
        return NEXT_ID.getAndIncrement();
    }
}
