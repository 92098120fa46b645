/*
 * Reports whether an ad's element group contains at least one layout whose definition is of the
 * HTML kind, stopping at the first match.
 */
package com.elvovia.ad;

final class AdHtmlUtil {

    static boolean hasHtmlCreative(AdResponse.Element.ElementGroup ad) {
        for (AdResponse.Element.ElementLayout layout : ad.elements) {
            if (layout.definition.kind == AdResponse.Element.ElementKind.HTML) {
                return true;
            }
        }
        return false;
    }
}
