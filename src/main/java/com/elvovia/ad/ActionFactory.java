/*
 * Looks up an Action for a string; how keys resolve is up to implementers.
 */
package com.elvovia.ad;

interface ActionFactory {
    Action getAction(String s);
}
