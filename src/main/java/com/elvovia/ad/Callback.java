/*
 * Declares a generic hook for registering a consumer of T values.
 */
package com.elvovia.ad;

interface Callback<T> {
    void addListener(Consumer<T> t);
}
