package com.elvovia.ad;

/**
 * Identifies one ad by three numbers; equal numbers mean the same ad.
 */
final class AdInfo {
    final int name;
    final int version;
    final int id;

    AdInfo(int name, int version, int id) {
        this.name = name;
        this.version = version;
        this.id = id;
    }

    /**
     * The three numbers joined with dots, for use as a string key.
     */
    final String getHash() {
        return name + "." + version + "." + id;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof AdInfo)) {
            return false;
        }
        AdInfo k = (AdInfo) o;
        return name == k.name && version == k.version && id == k.id;
    }

    @Override
    public final int hashCode() {
        return (name * 31 + version) * 31 + id;
    }
}
