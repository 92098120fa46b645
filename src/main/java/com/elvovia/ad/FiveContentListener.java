/*
 * Callback contract for FiveContentInterface content, with one method for each lifecycle event:
 * load, ready, error with a code, start, click, close, view-through, replay, pause, resume, stall
 * and recovery.
 */
package com.elvovia.ad;

public interface FiveContentListener {
    void onFiveContentLoad(FiveContentInterface content);

    void onFiveContentReady(FiveContentInterface content);

    void onFiveContentError(FiveContentInterface content, FiveAdListener.ErrorCode errorCode);

    void onFiveContentStart(FiveContentInterface content);

    void onFiveContentClick(FiveContentInterface content);

    void onFiveContentClose(FiveContentInterface content);

    void onFiveContentViewThrough(FiveContentInterface content);

    void onFiveContentReplay(FiveContentInterface content);

    void onFiveContentPause(FiveContentInterface content);

    void onFiveContentResume(FiveContentInterface content);

    void onFiveContentStalled(FiveContentInterface content);

    void onFiveContentRecovered(FiveContentInterface content);
}
