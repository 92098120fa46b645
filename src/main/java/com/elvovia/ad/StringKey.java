/*
 * AdComponent that only stores the string it is constructed with.
 */
package com.elvovia.ad;

final class StringKey implements AdComponent {

    StringKey(String value) {
        this.value = value;
    }

    private String value;
}
