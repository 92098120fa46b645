package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * The ad list from the server, or the responses stored on disk (then only ads is set).
 */
final class AdListResponse {
    @Nullable AdConfig mediaConfig;
    @Nullable List<AdCommand> commands;
    /**
     * Ad priorities by slot key, stored in AdStore.
     */
    @Nullable Map<String, List<AdSlotPair>> slotsByKey;
    @Nullable List<AdResponse> ads;
}
