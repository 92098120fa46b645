/*
 * Event kinds, each with a fixed numeric code. fromCode maps a code back by linear scan and throws
 * ParseException for codes with no constant, such as 6, 12 or 13.
 */
package com.elvovia.ad;

enum EventType {
    IMPRESSION(1), VIEW_THROUGH(2), REDIRECT(3), PLAY_TIME(4), QUESTIONNAIRE(5),
    LOAD(7), CLOSE(8), PAUSE(9), RESUME(10), REPLAY(11),
    PROXY_SEND(14), ENTER_FULL_SCREEN(15), EXIT_FULL_SCREEN(16), SEEK(17),
    VIMP(18), OPEN_URL(19), READY(20), STALLED(21), RECOVERED(22);

    final int code;

    EventType(int code) {
        this.code = code;
    }

    static EventType fromCode(int code)
            throws AdResponse.ParseException {
        for (EventType e : EventType.values()) {
            if (e.code == code) {
                return e;
            }
        }
        throw new AdResponse.ParseException(EventType.class, code);
    }
}
