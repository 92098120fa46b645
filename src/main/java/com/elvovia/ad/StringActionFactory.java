/*
 * Factory that wraps each value it is given in a new StringAction.
 */
package com.elvovia.ad;

final class StringActionFactory implements ActionFactory {
    @Override
    public final Action getAction(String value) {
        return new StringAction(value);
    }
}
