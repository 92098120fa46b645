package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * A command of the ad list: PUT stores values under key in AdStore, REMOVE drops the ad.
 */
final class AdCommand {
    enum Type {
        PUT,
        REMOVE,
    }

    Type type;
    String key;
    @Nullable List<AdSlotPair> values;
    /**
     * The ad a REMOVE command drops.
     */
    @Nullable AdInfo ad;
}
