/*
 * Declares a single parameterless, resultless operation that callers run.
 */
package com.elvovia.ad;

interface Action {
    void run();
}
