package com.ixlerel.dev14664.app121395;

/** Unique ids for PendingIntent request codes. */
public final class IdGenerator {

    private static int lastId;

    private IdGenerator() {
    }

    static synchronized int nextId() {
        return ++lastId;
    }
}
