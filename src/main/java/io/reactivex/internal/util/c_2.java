package io.reactivex.internal.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class c_2 {

    public static void a(org.reactivestreams.Subscriber<?> s, AtomicInteger wip, AtomicThrowable error) {
        // Only the call that moves wip from 0 acts; if a value is being passed in c, c makes this
        // call after it.
        if (wip.getAndIncrement() == 0) {
            Throwable ex = error.terminate();
            if (ex != null) {
                s.onError(ex);
            } else {
                s.onComplete();
            }
        }
    }

    public static void b(org.reactivestreams.Subscriber<?> s, Throwable e, AtomicInteger wip, AtomicThrowable error) {
        if (error.addThrowable(e)) {
            // The first error taken by error.addThrowable ends the stream; any later one goes to RxJavaPlugins.onError instead.
            if (wip.getAndIncrement() == 0) {
                s.onError(error.terminate());
            }
            return;
        }
        io.reactivex.plugins.RxJavaPlugins.onError(e);
    }

    public static <T> void c(org.reactivestreams.Subscriber<? super T> s, T value, AtomicInteger wip, AtomicThrowable error) {
        // Passes a value only when nothing else holds wip; a nonzero count after the call means a
        // or b arrived meanwhile and is finished here.
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            s.onNext(value);
            if (wip.decrementAndGet() != 0) {
                Throwable ex = error.terminate();
                if (ex != null) {
                    s.onError(ex);
                } else {
                    s.onComplete();
                }
            }
        }
    }
}
