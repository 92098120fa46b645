package com.elvovia.ad;

import java.util.Collection;
import java.util.EnumSet;

/**
 * What the app tells the library at initialisation: its app id, test mode, and the formats it shows.
 * formats must not be empty.
 */
public final class FiveAdConfig {
    public final String appId;
    public boolean isTest = false;
    public Collection<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
