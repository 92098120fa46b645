package com.elvovia.ad;

/**
 * Ad formats. The code is what the ad server is told in the "af" parameter and what it sends back.
 */
public enum FiveAdFormat {
    W320_H180(1),
    W300_H250(2),
    IN_FEED(3),
    BOUNCE(4),
    INTERSTITIAL_LANDSCAPE(5),
    INTERSTITIAL_PORTRAIT(6),
    VIDEO_REWARD(7),
    CUSTOM_LAYOUT(8),
    ;

    private final int code;

    FiveAdFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    static FiveAdFormat fromValue(int code) {
        for (FiveAdFormat f : values()) {
            if (f.code == code) {
                return f;
            }
        }
        return null;
    }
}
