/*
 * Decides whether an ad request or a cached ad may go ahead. checkAdRequest screens a slot id and
 * format against the fetched AdConfig and may suppress the request at random by weight. canShowAt
 * tests a cached manifest's state, expiry, install conditions and element-to-card match. canPlay
 * reuses canShowAt and adds slot, load, time-span, format, list, end-card, size and stored-time
 * checks, returning false at the first that fails. evaluateCondition walks the manifest's extra
 * condition tree and asks the PackageManager about installed packages.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdAvailabilityChecker implements AdValidator {

    // Returns the config error for the request, or null if the request may proceed.
    @Override
    @Nullable
    public final MediaErrorType checkAdRequest(String slotId, FiveAdFormat format, AdConfig config) {
        if (config == null) {
            // no config is fetched.
            return MediaErrorType.EMPTY_MEDIA_CONFIG;
        }

        // Entries are scanned in order, and the first entry that both lists the format and is
        // named after the slot id decides the result. An entry with the right name but without the
        // format is skipped, so a later entry with the same name can still match.
        for (AdConfig.FormatConfig formatConfig : config.formats) {
            if (!formatConfig.supportedFormats.contains(format)) {
                continue;
            }
            if (formatConfig.name.equals(slotId)) {
                // nextDouble is in [0,1), so a weight of 0.25 suppresses roughly a quarter of
                // requests, a weight of 0 or less never suppresses, and 1 or more always does.
                if (this.random.nextDouble() < formatConfig.weight) {
                    // Ad is suppressed due to the weight of the slot id.
                    return MediaErrorType.SUPPRESSED;
                }
                return null;
            }
        }
        // no slot id is found that matches that format.
        return MediaErrorType.BAD_SLOT_ID;
    }

    /**
     * Returns false when isReady() reports true, when expireTimeMs is already before nowMS (equal
     * still passes), or when the extra condition evaluates false; otherwise the element and card
     * match decides.
     */
    @Override
    public final boolean canShowAt(final AdManifestState manifestState, final long nowMS) {
        final AdResponse manifest = manifestState.manifest;
        if (manifestState.isReady()) {
            return false;
        }
        if (manifest.expireTimeMs < nowMS) {
            // expired.
            return false;
        }

        if (manifest.extra != null) {
            if (!this.evaluateCondition(manifest.extra)) {
                return false;
            }
        }

        // at least one element must match a card.
        boolean isSdkSupported = false;
        // Compares every element id with every card value; the inner break and the outer check
        // stop at the first match. An empty element or card list gives false.
        for (AdResponse.Element unit: manifest.elementList) {
            for (AdResponse.Dimension card : manifest.cardList) {
                if (card.value == unit.id) {
                    isSdkSupported = true;
                    break;
                }
            }
            if (isSdkSupported) {
                break;
            }
        }
        return isSdkSupported;
    }

    /**
     * Checks run in order and the first failure returns false; because canShowAt is called, every
     * rule there also applies here.
     */
    @Override
    public final boolean canPlay(final AdManifestState manifestState, final String slotId, final FiveAdFormat fiveAdFormat, final long nowMS) {
        // check slot id.
        if (AdUtil.findAdUnit(manifestState, slotId) == null) {
            return false;
        }

        if (!manifestState.allLoaded()) {
            return false;
        }

        if (!this.canShowAt(manifestState, nowMS)) {
            return false;
        }

        // the request time must fall within one of the companion time spans.
        if (manifestState.manifest.companions != null && manifestState.manifest.companions.size() > 0) {
            boolean inCompanionTimespan = false;
            for (AdResponse.TimeSpan s : manifestState.manifest.companions) {
                // Spans are half-open: with start 1000 and end 2000, nowMS 1000 passes and nowMS
                // 2000 fails. A null or empty list skips this check.
                if (s.start <= nowMS && nowMS < s.end) {
                    inCompanionTimespan = true;
                    break;
                }
            }
            if (!inCompanionTimespan) {
                return false;
            }
        }

        // if the client doesn't support this format.
        if (!this.config.formats.contains(fiveAdFormat)) {
            return false;
        }

        // the slot id is listed as excluded.
        final AdResponse manifest = manifestState.manifest;
        // impressionUrls is read as a slot-id exclusion list and clickTrackers as an inclusion
        // list; a null list turns off its test.
        if (manifest.impressionUrls != null && manifest.impressionUrls.contains(slotId)) {
            return false;
        }

        // the slot id is not in the allowed list.
        if (manifest.clickTrackers != null && !manifest.clickTrackers.contains(slotId)) {
            return false;
        }

        {
            // an end card with a moat config needs the moat status to be DISABLED.
            boolean endCardPlayable;
            // Playable when there is no end card, when the end card has no trigger, or when the
            // Moat status is DISABLED; an end card with a trigger blocks play while Moat is in any
            // other status.
            endCardPlayable = manifest.endCard == null;
            if (manifest.endCard != null) {
                if (manifest.endCard.trigger == null) {
                    endCardPlayable = true;
                }
                if (MoatAnalyticsBridge.getStatus() == MoatStatus.DISABLED) {
                    endCardPlayable = true;
                }
            }
            if (!endCardPlayable) {
                return false;
            }
        }

        {
            // the format needs its unit and a matching player size.
            final AdSize playerSize = manifestState.manifest.adSource;
            boolean matchedUnit = false;

            final AdResponse.Element unit = AdUtil.findAdUnit(manifestState, slotId);
            if (unit != null) {
                // Every case needs its own unit field to be set, and most also limit
                // playerSize.type. For example, W300_H250 accepts W300_H250 or W600_H500 players,
                // while BOUNCE and INTERSTITIAL_LANDSCAPE accept any of the four fixed sizes.
                switch (fiveAdFormat) {
                    case IN_FEED:
                        if (unit.video != null && playerSize.type != AdSize.SizeType.FREE_SIZE) {
                            matchedUnit = true;
                        }
                        break;

                    case W320_H180:
                        if (unit.countCircle != null && (playerSize.type == AdSize.SizeType.W320_H180 || playerSize.type == AdSize.SizeType.W640_H360)) {
                            matchedUnit = true;
                        }
                        break;

                    case W300_H250:
                        if (unit.progressBar != null && (playerSize.type == AdSize.SizeType.W300_H250 || playerSize.type == AdSize.SizeType.W600_H500)) {
                            matchedUnit = true;
                        }
                        break;
                    case BOUNCE:
                        if (unit.text != null && (playerSize.type == AdSize.SizeType.W320_H180 || playerSize.type == AdSize.SizeType.W640_H360 || playerSize.type == AdSize.SizeType.W300_H250 || playerSize.type == AdSize.SizeType.W600_H500)) {
                            matchedUnit = true;
                        }
                        break;
                    case INTERSTITIAL_LANDSCAPE:
                        if (unit.html != null && (playerSize.type == AdSize.SizeType.W320_H180 || playerSize.type == AdSize.SizeType.W640_H360 || playerSize.type == AdSize.SizeType.W300_H250 || playerSize.type == AdSize.SizeType.W600_H500)) {
                            matchedUnit = true;
                        }
                        break;

                    case INTERSTITIAL_PORTRAIT:
                        if (unit.image == null) {
                            break;
                        }
                        // Equal width and height count as landscape, so a 360×360 source needs
                        // image.url as well as a player that is not FREE_SIZE.
                        boolean isLandscape = manifestState.manifest.adSource.width >= manifestState.manifest.adSource.height;
                        if (isLandscape && unit.image.url == null) {
                            // no unit is defined for the landscape ad.
                            break;
                        }
                        if (playerSize.type != AdSize.SizeType.FREE_SIZE) {
                            matchedUnit = true;
                        }
                        break;

                    case VIDEO_REWARD:
                        if (unit.trackingUrls != null) {
                            matchedUnit = true;
                        }
                        break;

                    case CUSTOM_LAYOUT:
                        if (unit.group != null) {
                            matchedUnit = true;
                        }
                        break;

                    // Formats without their own case pass as soon as the unit exists.
                    default:
                        matchedUnit = true;
                        break;
                }
            }
            if (!matchedUnit) {
                return false;
            }
        }

        {
            // the ad may not be played before its stored time.
            Long expiry = expiryChecker.getExpiry(manifest.videoSize);
            // A null value means nothing is stored for this videoSize. With a stored 5000, nowMS
            // 4999 is refused and nowMS 5000 passes.
            if (expiry != null && expiry > nowMS) {
                return false;
            }
        }

        return true;
    }

    /**
     * A string leaf is a package name that must be installed; an object holds op and v, an array
     * of subconditions. For example, {op:"a", v:["x", {op:"n", v:["y"]}]} passes when x is
     * installed and y is not. An empty and-array yields true and an empty or-array false. Missing
     * keys, unknown ops, a not with other than one argument, and any other value type all yield
     * false.
     */
    private boolean evaluateCondition(Object obj) {
        if (obj instanceof String) {
            // check if the package is installed to the map.
            String packageName = obj.toString();
            try {
                // Only the presence of NameNotFoundException matters; the returned application
                // info is discarded.
                this.context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }
        if (obj instanceof JSONObject) {
            try {
                JSONObject o = (JSONObject)obj;
                String op = o.getString("op");
                JSONArray v = o.getJSONArray("v");
                if (op.equals("n")) { // not
                    if (v.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    // A nested condition that fails to parse returns false, which this negation
                    // turns into true.
                    return !evaluateCondition(v.get(0));
                }
                if (op.equals("a")) { // and
                    for (int i = 0; i < v.length(); i++) {
                        if (!evaluateCondition(v.get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
                if (op.equals("o")) { // or
                    for (int i = 0; i < v.length(); i++) {
                        if (evaluateCondition(v.get(i))) {
                            return true;
                        }
                    }
                    return false;
                }
                throw new JSONException("unsupported operator: " + op);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    private static final String TAG = AdAvailabilityChecker.class.toString();
    private final Context context;
    /**
     * Its formats list is the set of formats the client supports, checked in canPlay.
     */
    private final FiveAdConfig config;
    @SuppressWarnings("unused")
    private final AdCache cache;
    private final Random random;
    /**
     * Consulted in canPlay for the stored time of each videoSize.
     */
    private final AdStore expiryChecker;

    /**
     * All collaborators are stored as given, without null checks.
     */
    AdAvailabilityChecker(Context context, FiveAdConfig config, AdCache cache, Random random, AdStore expiryChecker) {
        this.context = context;
        this.cache = cache;
        this.config = config;
        this.random = random;
        this.expiryChecker = expiryChecker;
    }
}
