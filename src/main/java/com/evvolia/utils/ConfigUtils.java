/*
 * Compile-time switches. Being static final constants, javac inlines them, so callers must be
 * recompiled after a change.
 */
package com.evvolia.utils;

public class ConfigUtils {
	public static final boolean ADX_AD = false;

	public static final boolean USE_AD_MOB = true;
	public static final boolean AD_MOB_DEBUG = false;
	public static final boolean AD_MOB_ENABLE_MIDDLE = true;
	public static final boolean AD_MOB_ENABLE_BANNER = false;
	public static final boolean AD_MOB_ENABLE_FULLSCREEN = true;

	public static final boolean GOOGLE_PLAY_IN_CLOUD_SAVE = false;
	public static final boolean USE_GOOGLE_PLAY_GAME_SERVICES = true;
}
