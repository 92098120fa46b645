/*
 * Event callbacks an ad reports to the app, each passing the ad object that raised it, plus an
 * error enum that converts to and from integer codes. get and toInt share one numbering, 1 to 11
 * in declaration order, so toInt(get(n)) returns n for every n from 1 to 11.
 */
package com.elvovia.ad;

public interface FiveAdListener {
    void onFiveAdClick(FiveAdInterface sender);

    void onFiveAdClose(FiveAdInterface sender);

    /**
     * Errors arrive as an ErrorCode rather than a raw number; toInt turns one into its integer.
     */
    void onFiveAdError(FiveAdInterface sender, ErrorCode code);

    void onFiveAdLoad(FiveAdInterface sender);

    void onFiveAdPause(FiveAdInterface sender);

    void onFiveAdReplay(FiveAdInterface sender);

    void onFiveAdResume(FiveAdInterface sender);

    void onFiveAdStart(FiveAdInterface sender);

    void onFiveAdViewThrough(FiveAdInterface sender);

    /**
     * Error
     */
    public static enum ErrorCode {
        NETWORK_ERROR,

        NO_CACHED_AD,

        NO_FILL,

        BAD_APP_ID,

        STORAGE_ERROR,

        INTERNAL_ERROR,

        UNSUPPORTED_OS_VERSION,

        INVALID_STATE,

        BAD_SLOT_ID,

        SUPPRESSED,

        CONTENT_UNAVAILABLE;

        /// The error for an integer number; unknown numbers give INTERNAL_ERROR.
        public final ErrorCode get(int code) {
            // Any number outside 1 to 11, such as 0 or 12, falls through to INTERNAL_ERROR, so
            // converting it back with toInt gives 6, not the number passed in. get is an instance
            // method, so a call needs some constant as its receiver; for example NO_FILL.get(4)
            // returns BAD_APP_ID.
            switch (code) {
                case 1:
                    return NETWORK_ERROR;
                case 2:
                    return NO_CACHED_AD;
                case 3:
                    return NO_FILL;
                case 4:
                    return BAD_APP_ID;
                case 5:
                    return STORAGE_ERROR;
                case 6:
                    return INTERNAL_ERROR;
                case 7:
                    return UNSUPPORTED_OS_VERSION;
                case 8:
                    return INVALID_STATE;
                case 9:
                    return BAD_SLOT_ID;
                case 10:
                    return SUPPRESSED;
                case 11:
                    return CONTENT_UNAVAILABLE;
            }
            return INTERNAL_ERROR;
        }

        /// The error code as an integer number.
        public final int toInt() {
            // Inverse of get: NO_FILL gives 3, and get(3) returns NO_FILL again.
            switch (this) {
                case NETWORK_ERROR:
                    return 1;
                case NO_CACHED_AD:
                    return 2;
                case NO_FILL:
                    return 3;
                case BAD_APP_ID:
                    return 4;
                case STORAGE_ERROR:
                    return 5;
                case INTERNAL_ERROR:
                    return 6;
                case UNSUPPORTED_OS_VERSION:
                    return 7;
                case INVALID_STATE:
                    return 8;
                case BAD_SLOT_ID:
                    return 9;
                case SUPPRESSED:
                    return 10;
                case CONTENT_UNAVAILABLE:
                    return 11;
                default:
                    return 0;
            }
        }
    }
}
