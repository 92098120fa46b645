package com.elvovia.ad;

/**
 * Playback events of an ad's player. All of them except onStart carry the playback position.
 */
interface AdEventListener {
    void onResume(int position);

    void onPlayerError(int position, ExtractorException error);

    void onRecovered(int position);

    void onViewThrough(int position);

    void onPause(int position);

    void onUpdate(int position);

    void onStart();
}
