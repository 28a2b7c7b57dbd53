package io.reactivex.internal.util;

import java.util.concurrent.atomic.AtomicLong;

public final class a_2 {

    /**
     * Adds to the counter with a cap and returns the value before the add; once Long.MAX_VALUE it
     * stays there.
     */
    public static long a(AtomicLong atomicLong, long add) {
        long prev;
        do {
            prev = atomicLong.get();
            if (prev == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
        } while (!atomicLong.compareAndSet(prev, b(prev, add)));
        return prev;
    }

    public static long b(long a, long b) {
        // Assumes both values are non-negative, so a negative sum means overflow and saturates to
        // Long.MAX_VALUE.
        long prev = a + b;
        if (prev < 0) {
            return Long.MAX_VALUE;
        }
        return prev;
    }

    public static long c(AtomicLong atomicLong, long produced) {
        long prev;
        long next;
        do {
            prev = atomicLong.get();
            // Long.MAX_VALUE is never decreased.
            if (prev == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            next = prev - produced;
            // Producing more than the counter held is passed to RxJavaPlugins.onError and the counter is floored at 0.
            if (next < 0) {
                io.reactivex.plugins.RxJavaPlugins.onError(new IllegalStateException("More produced than requested: " + next));
                next = 0;
            }
        } while (!atomicLong.compareAndSet(prev, next));
        return next;
    }
}
