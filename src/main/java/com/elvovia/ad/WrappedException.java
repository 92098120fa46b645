/*
 * A checked exception that stores a throwable in its own cause field.
 */
package com.elvovia.ad;

final class WrappedException extends Exception {
    Throwable cause = null;

    WrappedException(Throwable cause) {
        this.cause = cause;
    }
}
