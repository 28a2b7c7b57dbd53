package io.reactivex.internal.util;

import io.reactivex.internal.queue.SpscArrayQueue;

public final class f {

    public static <T> io.reactivex.internal.fuseable.SimpleQueue<T> a(int size) {
        // A negative size selects SpscLinkedArrayQueue with capacity -size; otherwise SpscArrayQueue with size.
        if (size < 0) {
            return new io.reactivex.internal.queue.SpscLinkedArrayQueue<>(-size);
        }
        return new SpscArrayQueue<>(size);
    }

    public static void b(org.reactivestreams.Subscription s, int n) {
        // A negative n requests Long.MAX_VALUE.
        s.request(n < 0 ? Long.MAX_VALUE : n);
    }
}
