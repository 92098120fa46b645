/*
 * Runnable that runs execute() and sends any Throwable to ErrorReporter instead of letting it
 * propagate.
 */
package com.elvovia.ad;

abstract class SafeTask implements Runnable {
    abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (final Throwable t) {
            ErrorReporter.reportError(t);
        }
    }
}
