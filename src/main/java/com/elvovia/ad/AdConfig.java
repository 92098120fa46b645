/*
 * Holds one ad configuration: a name, optional ids, an enabled flag, a list of per-format settings
 * and optional extra settings carrying a flag. getFormatConfig looks up a format's impression
 * settings by name and falls back to defaults.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;

final class AdConfig {
    @NonNull
    String name;
    @Nullable
    List<Integer> ids;
    @NonNull
    Boolean enabled;
    @NonNull
    List<AdConfig.FormatConfig> formats;
    @Nullable
    ExtraConfig settings;

    @NonNull
    final AdConfig.ImpressionConfig getFormatConfig(String format) {
        for (FormatConfig formatConfig : this.formats) {
            if (TextUtils.equals(formatConfig.name, format)) {
                return formatConfig.config;
            }
        }
        return new ImpressionConfig();
    }

    static final class ExtraConfig {
        @Nullable
        AdConfig.FlagConfig flagConfig;
    }

    static final class FlagConfig {
        @NonNull
        Boolean flag;
    }

    static final class FormatConfig {
        @NonNull
        String name;
        @NonNull
        Double weight = 0.0;
        @NonNull
        AdConfig.ImpressionConfig config = new ImpressionConfig();
        @NonNull
        Boolean enabled;
        @NonNull
        List<FiveAdFormat> supportedFormats;
    }

    static final class ImpressionConfig {
        boolean enabled = false;
        /**
         * The movie player multiplies this by 1000 and adds it to a stalled frame's time to set
         * how far ahead to prefetch.
         */
        long timeoutMs = 2000;
    }
}
