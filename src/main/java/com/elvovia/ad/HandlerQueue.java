/*
 * Runs callbacks on a dedicated HandlerThread, passing each the same fixed value. start() creates
 * the Handler bound to the thread's Looper, so it must run before callbacks are posted.
 * addListener queues at the back, postAtFront at the front, and a throw from a callback goes to
 * the error handler instead of ending the thread.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;

class HandlerQueue<T> implements Callback<T> {
    final HandlerThread thread;
    final T value;
    final Thread.UncaughtExceptionHandler errorHandler;
    private Handler handler;

    HandlerQueue(String name, T value, Thread.UncaughtExceptionHandler errorHandler) {
        this.thread = new HandlerThread(name);
        this.value = value;
        this.errorHandler = errorHandler;
    }

    /**
     * The Handler can only be built once the thread runs, since its Looper exists only after
     * start.
     */
    final void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public final void addListener(final Consumer<T> listener) {
        // Before start() or after the thread ends this returns at once, so the callback is dropped
        // rather than queued.
        if (!thread.isAlive()) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        listener.accept(value);
                    } catch (Throwable t) {
                        errorHandler.uncaughtException(thread, t);
                    }
                }
            });
        } catch (final java.lang.IllegalStateException e) {
            // ignore.
        }
    }

    final void quit() {
        thread.quit();
    }

    /**
     * Runs ahead of callbacks already waiting in the queue.
     */
    final void postAtFront(final Consumer<T> listener) {
        if (!thread.isAlive()) {
            return;
        }
        try {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    try {
                        listener.accept(value);
                    } catch (Throwable t) {
                        errorHandler.uncaughtException(thread, t);
                    }
                }
            });
        } catch (final IllegalStateException e) {
            // ignore.
        }
    }
}
