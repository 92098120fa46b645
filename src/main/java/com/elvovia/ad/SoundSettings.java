/*
 * Stores the sound toggle and converts it to and from lines of "key:value" text; toString writes
 * the form parse reads.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class SoundSettings {
    AdResponse.ToggleState soundSetting = AdResponse.ToggleState.UNSPECIFIED;

    @NonNull
    static SoundSettings parse(String string) {
        SoundSettings settings = new SoundSettings();
        String[] lines = string.split("\n");
        for (String line : lines) {
            String[] keyValue = line.split(":");
            if (2 != keyValue.length) {
                continue;
            }
            String key = keyValue[0];
            String value = keyValue[1];
            if (key.equals("soundEnabled")) {
                try {
                    settings.soundSetting = AdResponse.ToggleState.valueOf(value);
                } catch (Throwable ignored) {
                    /* ignore */
                }
            }
        }
        return settings;
    }

    @Override
    public final String toString() {
        return "soundEnabled:" + soundSetting.toString() + "\n";
    }
}
