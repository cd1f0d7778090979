package com.brameto.laguyelseterbaikoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique for the life of the process. */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        // Starts at 1, so 0 is not returned until the counter overflows.
        return next.getAndIncrement();
    }
}
