package io.reactivex.j.a;

import io.reactivex.i;
import io.reactivex.m.f;

import java.util.concurrent.Callable;

public final class a_2 {
    private static volatile f<Callable<i>, i> a;
    private static volatile f<i, i> b;

    static <T, R> R a(f<T, R> f, T value) {
        try {
            // Any Throwable from the handler, checked ones included, is passed through
            // exceptions.a_2.a and rethrown.
            return f.a(value);
        } catch (Throwable ex) {
            throw io.reactivex.exceptions.a_2.a(ex);
        }
    }

    static i b(f<Callable<i>, i> handler, Callable<i> value) {
        i scheduler = a(handler, value);
        if (scheduler == null) {
            // A handler must not return null.
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;
    }

    static i c(Callable<i> schedulerCall) {
        try {
            i scheduler = schedulerCall.call();
            // This NullPointerException is caught below and also goes through exceptions.a_2.a.
            if (scheduler == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable ex) {
            throw io.reactivex.exceptions.a_2.a(ex);
        }
    }

    public static i d(Callable<i> schedulerCall) {
        if (schedulerCall == null) {
            throw new NullPointerException("scheduler == null");
        }
        // Reads the volatile hook once so a concurrent change can't split the null check from the
        // call.
        f<Callable<i>, i> f = a;
        if (f == null) {
            return c(schedulerCall);
        }
        return b(f, schedulerCall);
    }

    public static i e(i scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        f<i, i> f = b;
        // With no hook set, the scheduler is returned unchanged.
        if (f == null) {
            return scheduler;
        }
        return a(f, scheduler);
    }
}
