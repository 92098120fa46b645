package com.elvovia.ad;

/**
 * A Runnable that does nothing, for callers that must pass one.
 */
final class EmptyRunnable implements Runnable {
    @Override
    public void run() {
    }
}
