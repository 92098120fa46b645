/*
 * Maps zero-based type codes read from JSON to the one-based TYPE constants: parseType turns 0, 1
 * and 2 into 1, 2 and 3, and throws JSONException for any other code.
 */
package com.elvovia.ad;

import org.json.JSONException;

final class ValueType {
    public static final int TYPE_ONE   = 1;
    public static final int TYPE_TWO   = 2;
    public static final int TYPE_THREE = 3;

    private static final int[] VALUES = {TYPE_ONE, TYPE_TWO, TYPE_THREE};

    static int parseType(int type) throws JSONException {
        switch (type) {
            case 0: return TYPE_ONE;
            case 1: return TYPE_TWO;
            case 2: return TYPE_THREE;
            default: throw new JSONException("Unsupported type: " + type);
        }
    }

    protected ValueType() {}
}
