/*
 * Declares a single cancel operation that takes nothing and returns nothing.
 */
package com.elvovia.ad;

interface Cancelable {
    void cancel();
}
