/*
 * Runs queued Runnables on a fixed number of threads that all take from one shared deque.
 * postFirst puts a task at the head, postLast at the tail, and every worker takes from the head.
 * Each worker also has its own lock object, used only by waitCurrent and the wake methods, so a
 * task on a worker can pause until woken or until a minute passes. start must be called before any
 * task runs.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class WorkerThreadPool implements ThreadPool {

    private static final String TAG = WorkerThreadPool.class.toString();

    private final List<WorkerThread> threads = Collections.synchronizedList(new ArrayList<WorkerThread>());
    private final BlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();
    private final int threadCount;

    WorkerThreadPool(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public final void start() {
        for (int i = 0; i < this.threadCount; ++i) {
            final Object lock = new Object();
            // A worker loops forever and blocks in takeFirst while the deque is empty; an
            // interrupt during that wait ends the worker.
            final Thread task = new Thread(new SafeTask() {
                @Override
                final void execute() {
                    while (true) {
                        try {
                            tasks.takeFirst().run();
                        } catch (InterruptedException exception) {
                            return;
                        }
                    }
                }
            });
            task.start();
            // The thread is started before it is registered, so tasks may run before threads holds
            // every worker; the wait and wake methods check the count for that reason.
            threads.add(new WorkerThread(task, lock));
        }
    }

    @Override
    public final void postFirst(Runnable runnable) {
        tasks.addFirst(runnable);
    }

    @Override
    public final void wakeAll() {
        // Does nothing until all workers are registered. notify wakes only a worker already
        // waiting on its lock, and a later wait is not affected.
        if (threads.size() != threadCount) {
            return;
        }
        for (WorkerThread th : threads) {
            synchronized (th.lock) {
                th.lock.notify();
            }
        }
    }

    @Override
    public final void postLast(Runnable runnable) {
        tasks.addLast(runnable);
    }

    @Override
    public final void wakeCurrent() {
        if (threads.size() != threadCount) {
            return;
        }
        for (WorkerThread th : threads) {
            // Only the lock of the worker that calls this is notified; from a thread outside the
            // pool nothing happens.
            if (th.thread == Thread.currentThread()) {
                synchronized (th.lock) {
                    th.lock.notify();
                }
            }
        }
    }

    @Override
    public final void waitCurrent() throws InterruptedException {
        if (threads.size() != threadCount) {
            return;
        }
        for (WorkerThread th : threads) {
            // Waits at most 60 000 ms on the calling worker's lock. A caller outside the pool, or
            // a call before all workers are registered, returns at once.
            if (th.thread == Thread.currentThread()) {
                synchronized (th.lock) {
                    th.lock.wait(60 * 1000);
                }
            }
        }
    }

    private static final class WorkerThread {
        final Thread thread;
        final Object lock;

        WorkerThread(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }
}
