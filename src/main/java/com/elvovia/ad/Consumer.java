/*
 * Single-method callback that receives one value of type T.
 */
package com.elvovia.ad;

interface Consumer<T> {
    void accept(T param);
}
