/*
 * Callback receiving a time value in milliseconds on each tick.
 */
package com.elvovia.ad;

interface TimeListener {
    void onTick(long millisec);
}
