package io.reactivex.internal.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class c_2 {

    public static void a(c.a.b_2<?> s, AtomicInteger wip, AtomicThrowable error) {
        // Only the call that moves wip from 0 acts; if a value is being passed in c, c makes this
        // call after it.
        if (wip.getAndIncrement() == 0) {
            Throwable ex = error.b();
            if (ex != null) {
                s.b(ex);
            } else {
                s.a();
            }
        }
    }

    public static void b(c.a.b_2<?> s, Throwable e, AtomicInteger wip, AtomicThrowable error) {
        if (error.a(e)) {
            // The first error taken by error.a ends the stream; any later one goes to k instead.
            if (wip.getAndIncrement() == 0) {
                s.b(error.b());
            }
            return;
        }
        io.reactivex.p.a_2.k(e);
    }

    public static <T> void c(c.a.b_2<? super T> s, T value, AtomicInteger wip, AtomicThrowable error) {
        // Passes a value only when nothing else holds wip; a nonzero count after the call means a
        // or b arrived meanwhile and is finished here.
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            s.c(value);
            if (wip.decrementAndGet() != 0) {
                Throwable ex = error.b();
                if (ex != null) {
                    s.b(ex);
                } else {
                    s.a();
                }
            }
        }
    }
}
