/*
 * Builds an AdComponent for a given revision string; implementations are not shown here.
 */
package com.elvovia.ad;

interface AdComponentFactory {
    AdComponent create(String revision);
}
