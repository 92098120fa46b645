/*
 * Worker pool contract: start, queue tasks at front or back, wake or wait.
 */
package com.elvovia.ad;

interface ThreadPool {
    void start();

    void wakeAll();

    void postFirst(Runnable task);

    void postLast(Runnable task);

    void wakeCurrent();

    void waitCurrent() throws InterruptedException;
}
