/*
 * Completion callback that does nothing, used by DrainOutputTask when it asks for more input.
 */
package com.elvovia.ad;

final class NoOpRunnable implements Runnable {
    private final DrainOutputTask drainOutputTask;

    NoOpRunnable(DrainOutputTask drainOutputTask) {
        this.drainOutputTask = drainOutputTask;
    }

    @Override
    public final void run() {
    }
}
