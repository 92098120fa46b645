/*
 * Runs each consumer of one shared PlayerState by posting it to a Handler, and sends any throwable
 * a consumer throws to the given exception handler instead of letting it escape the looper.
 * assertMainThread guards callers that read or write the state directly.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs consumers of the shared PlayerState on the handler's thread.
 */
class MainThreadDispatcher implements Callback<PlayerState> {

    private static final String TAG = "com.elvovia.ad.ct";
    final PlayerState state;
    /**
     * Not set by the constructor; the owner must assign it before the first addListener, which
     * dereferences it.
     */
    Handler handler;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    MainThreadDispatcher(PlayerState state,
                         Thread.UncaughtExceptionHandler exceptionHandler) {
        this.state = state;
        this.exceptionHandler = exceptionHandler;
    }

    static void assertMainThread() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException(
                    "Assertion failure! called out of UI thread");
        }
    }

    public final void addListener(final Consumer<PlayerState> c) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    c.accept(state);
                } catch (Throwable e) {
                    exceptionHandler.uncaughtException(
                            Thread.currentThread(), e);
                }
            }
        });
    }
}
