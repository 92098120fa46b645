/*
 * Public contract for loadable content: its id, listener, state, sound setting and asynchronous
 * loading.
 */
package com.elvovia.ad;

public interface FiveContentInterface {
    String getContentId();

    FiveContentListener getListener();

    FiveAdState getState();

    boolean isSoundEnabled();

    void enableSound(boolean enabled);

    void setListener(FiveContentListener listener);

    void loadContentAsync();
}
