/*
 * Factory that wraps each value it is given in a new StringKey.
 */
package com.elvovia.ad;

final class StringKeyFactory implements AdComponentFactory {
    @Override
    public final AdComponent create(String value) {
        return new StringKey(value);
    }
}
