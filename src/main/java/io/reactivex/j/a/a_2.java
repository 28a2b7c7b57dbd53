package io.reactivex.j.a;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public final class a_2 {
    private static volatile Function<Callable<Scheduler>, Scheduler> a;
    private static volatile Function<Scheduler, Scheduler> b;

    static <T, R> R a(Function<T, R> f, T value) {
        try {
            // Any Throwable from the handler, checked ones included, is passed through
            // Exceptions.propagate and rethrown.
            return f.apply(value);
        } catch (Throwable ex) {
            throw io.reactivex.exceptions.Exceptions.propagate(ex);
        }
    }

    static Scheduler b(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> value) {
        Scheduler scheduler = a(handler, value);
        if (scheduler == null) {
            // A handler must not return null.
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;
    }

    static Scheduler c(Callable<Scheduler> schedulerCall) {
        try {
            Scheduler scheduler = schedulerCall.call();
            // This NullPointerException is caught below and also goes through Exceptions.propagate.
            if (scheduler == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable ex) {
            throw io.reactivex.exceptions.Exceptions.propagate(ex);
        }
    }

    public static Scheduler d(Callable<Scheduler> schedulerCall) {
        if (schedulerCall == null) {
            throw new NullPointerException("scheduler == null");
        }
        // Reads the volatile hook once so a concurrent change can't split the null check from the
        // call.
        Function<Callable<Scheduler>, Scheduler> f = a;
        if (f == null) {
            return c(schedulerCall);
        }
        return b(f, schedulerCall);
    }

    public static Scheduler e(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        Function<Scheduler, Scheduler> f = b;
        // With no hook set, the scheduler is returned unchanged.
        if (f == null) {
            return scheduler;
        }
        return a(f, scheduler);
    }
}
