/*
 * Lists internal failure causes, each with a numeric code, the listener ErrorCode it is reported
 * as, and a retryable flag. Many causes map onto ErrorCode.INTERNAL_ERROR or NO_CACHED_AD, so
 * listeners see a coarser set than the code field gives. Because the mapping field is private,
 * other classes read it only through getListenerErrorCode.
 */
package com.elvovia.ad;

import com.elvovia.ad.FiveAdListener.ErrorCode;

@SuppressWarnings("unused")
enum MediaErrorType {
    /**
     * Codes run from 1 to 32 in declaration order, with no gaps or repeats.
     */
    ASSERTION_ERROR                    (1 , ErrorCode.INTERNAL_ERROR     , false),
    BAD_APP_ID                         (2 , ErrorCode.BAD_APP_ID         , false),
    BAD_SLOT_ID                        (3 , ErrorCode.BAD_SLOT_ID        , false),
    CONTENT_UNAVAILABLE                (4 , ErrorCode.CONTENT_UNAVAILABLE, false),
    EMPTY                              (5 , ErrorCode.INTERNAL_ERROR     , false),
    EMPTY_MEDIA_CONFIG                 (6 , ErrorCode.NO_CACHED_AD       , false),
    HTML_CONTENT_ERROR                 (7 , ErrorCode.INTERNAL_ERROR     , false),
    INITIALIZATION_ERROR_GENERAL       (8 , ErrorCode.INTERNAL_ERROR     , false),
    INITIALIZATION_ERROR_PLAY_SERVICE_VERSION (9 , ErrorCode.INTERNAL_ERROR     , false),
    INITIALIZATION_ERROR_WEBVIEW       (10, ErrorCode.INTERNAL_ERROR     , false),
    INVALID_STATE                      (11, ErrorCode.INVALID_STATE      , false),
    /**
     * Six entries are retryable: this one, NETWORK_CLIENT_ERROR, STORAGE_BROKEN_FILE_ERROR,
     * STORAGE_ERROR, MOVIE_FILE_PARSE_ERROR and STORAGE_FILE_NOT_FOUND_ERROR. Connection and
     * interruption errors are not retryable.
     */
    MOVIE_PLAYER_ERROR                 (12, ErrorCode.INTERNAL_ERROR     , true),
    /**
     * Content-player failures reach listeners as NETWORK_ERROR, unlike the general player error.
     */
    MOVIE_PLAYER_ERROR_CONTENT_PLAYER  (13, ErrorCode.NETWORK_ERROR      , false),
    NETWORK_CLIENT_ERROR               (14, ErrorCode.INTERNAL_ERROR     , true),
    NETWORK_CONNECTION_ERROR           (15, ErrorCode.NETWORK_ERROR      , false),
    NETWORK_RESPONSE_ERROR             (16, ErrorCode.INTERNAL_ERROR     , false),
    NETWORK_SERVER_ERROR               (17, ErrorCode.INTERNAL_ERROR     , false),
    NO_CACHED_AD                       (18, ErrorCode.NO_CACHED_AD       , false),
    NO_FILL                            (19, ErrorCode.NO_FILL            , false),
    STORAGE_BROKEN_FILE_ERROR          (20, ErrorCode.INTERNAL_ERROR     , true),
    STORAGE_ERROR                      (21, ErrorCode.STORAGE_ERROR      , true),
    SUPPRESSED                         (22, ErrorCode.SUPPRESSED         , false),
    UNSUPPORTED_OS_VERSION             (23, ErrorCode.UNSUPPORTED_OS_VERSION, false),
    WEBVIEW_INVALID_REQUEST            (24, ErrorCode.INTERNAL_ERROR     , false),
    WEBVIEW_INVALID_RESPONSE           (25, ErrorCode.INTERNAL_ERROR     , false),
    MOVIE_FILE_PARSE_ERROR             (26, ErrorCode.INTERNAL_ERROR     , true),
    NETWORK_INTERRUPTED_ERROR          (27, ErrorCode.NETWORK_ERROR      , false),
    STORAGE_FILE_NOT_FOUND_ERROR       (28, ErrorCode.STORAGE_ERROR      , true),
    NO_SELECTABLE_CACHED_AD            (29, ErrorCode.NO_CACHED_AD       , false),
    SELECTED_CACHED_AD_NOT_FOUND       (30, ErrorCode.NO_CACHED_AD       , false),
    /**
     * The AD_CHECK_TIME variants reach listeners as NO_CACHED_AD, just like their base causes, so
     * only the code field tells them apart.
     */
    NO_CACHED_AD_IN_AD_CHECK_TIME      (31, ErrorCode.NO_CACHED_AD       , false),
    EMPTY_MEDIA_CONFIG_IN_AD_CHECK_TIME(32, ErrorCode.NO_CACHED_AD       , false)
    ;

    final int code;
    // Listener error code.
    private final ErrorCode listenerErrorCode;
    final boolean retryable;

    MediaErrorType(int code, ErrorCode listenerErrorCode, boolean retryable) {
        this.code = code;
        this.listenerErrorCode = listenerErrorCode;
        this.retryable = retryable;
    }

    /**
     * A static lookup; passing null throws NullPointerException.
     */
    static public ErrorCode getListenerErrorCode(final MediaErrorType errcode) {
        return errcode.listenerErrorCode;
    }
}
