package com.elvovia.ad;

/**
 * Overall states of the ad session.
 * <p>
 * This can be obtained by {@link FiveAdInterface#getState()} method anytime to see the current
 * state of the ad.
 */
public enum FiveAdState {
    /**
     * Initial status.
     */
    NOT_LOADED,
    /**
     * Loading.
     */
    LOADING,
    /**
     * Load complete, ready to play.
     */
    LOADED,
    /**
     * During rendering.
     */
    SHOWING,
    /**
     * Session complete.
     */
    CLOSED,
    /**
     * Error.
     */
    ERROR;

    /**
     * Integer number of each FiveAdState.
     */
    final public int toInt() {
        // Returns ordinal() + 1 for the current constants, 1 to 6. The trailing 0 is never
        // reached, and a new constant needs its own case.
        switch (this) {
            case NOT_LOADED: return 1;
            case LOADING: return 2;
            case LOADED: return 3;
            case SHOWING: return 4;
            case CLOSED: return 5;
            case ERROR: return 6;
        }
        return 0;
    }
}
