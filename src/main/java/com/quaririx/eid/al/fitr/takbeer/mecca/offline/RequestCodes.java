package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that no two of them match.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
