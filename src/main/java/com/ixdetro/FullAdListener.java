/*
 * A single-method callback interface whose implementers receive adClosed.
 */
package com.ixdetro;

public interface FullAdListener {
    void adClosed();
}
