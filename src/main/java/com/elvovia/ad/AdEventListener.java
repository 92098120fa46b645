package com.elvovia.ad;

/**
 * Ad lifecycle events. All of them except onClosed carry a completion count.
 */
interface AdEventListener {
    void onStarted(int completionCount);

    void onLoadError(int completionCount, ExtractorException loadException);

    void onCollapsed(int completionCount);

    void onExpanded(int completionCount);

    void onLoaded(int completionCount);

    void onRemoved(int completionCount);

    void onClosed();
}
