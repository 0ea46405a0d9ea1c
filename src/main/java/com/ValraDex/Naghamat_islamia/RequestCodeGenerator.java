package com.ValraDex.Naghamat_islamia;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent its own request code, so that one does not replace another. */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
