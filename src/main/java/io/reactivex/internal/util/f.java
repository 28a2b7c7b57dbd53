package io.reactivex.internal.util;

import io.reactivex.internal.queue.SpscArrayQueue;

public final class f {

    public static <T> io.reactivex.n.b.d_2<T> a(int size) {
        // A negative size selects a_2 with capacity -size; otherwise SpscArrayQueue with size.
        if (size < 0) {
            return new io.reactivex.internal.queue.a_2<>(-size);
        }
        return new SpscArrayQueue<>(size);
    }

    public static void b(c.a.c_2 s, int n) {
        // A negative n requests Long.MAX_VALUE.
        s.h(n < 0 ? Long.MAX_VALUE : n);
    }
}
