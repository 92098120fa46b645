package com.elvovia.ad;

final class AdHtmlUtil {

    /**
     * True if any element in the group is of HTML kind. An empty group gives false.
     */
    static boolean hasHtmlCreative(AdModel.Element.ElementGroup ad) {
        for (AdModel.Element.ElementLayout layout : ad.elements) {
            if (layout.definition.kind == AdModel.Element.ElementKind.HTML) {
                return true;
            }
        }
        return false;
    }
}
