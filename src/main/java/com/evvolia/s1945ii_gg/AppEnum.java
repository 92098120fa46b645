/*
 * Fixed integer codes, with a log tag string, grouped by value: 501–503 for sign-in and sign-out,
 * 511–562 for database reads, writes and analytics, 591–593 for editor actions, and 601–604 for
 * save-data transfer. Each value is distinct, so a new code must avoid every value already listed,
 * in all of these ranges.
 */
package com.evvolia.s1945ii_gg;

public class AppEnum {
	public static final String TAG = "s1945iii_gg";

	public static final int HANDLER_FIREDB_SET_VALUE = 511;
	public static final int HANDLER_FIREDB_UPDATE_VALUE = 512;
	public static final int HANDLER_FIREDB_REMOVE_VALUE = 513;
	public static final int HANDLER_FIREDB_RUN_COUNT = 514;
	public static final int HANDLER_FIREDB_READ_VALUE = 515;

	public static final int HANDLER_FIREDB_READ_SCORE = 516;
	public static final int HANDLER_FIREDB_READ_ENDLESS_TOP = 517;
	public static final int HANDLER_FIREDB_READ_ENDLESS_MY = 518;
	public static final int HANDLER_FIREDB_READ_ENDLESS_PART = 519;
	public static final int HANDLER_FIREDB_READ_MAIL = 521;

	public static final int HANDLER_FIREDB_READ_TIME = 550;

	public static final int HANDLER_FIREDB_ANALYTICS_EVENT = 561;
	public static final int HANDLER_FIREDB_ANALYTICS_USERPROPERTY = 562;

	public static final int HANDLER_FIREBASE_EDITOR_SIGNIN = 591;
	public static final int HANDLER_FIREBASE_EDITOR_SET_STRING = 592;
	public static final int HANDLER_FIREBASE_EDITOR_READ_STRING = 593;
	public static final int HANDLER_FIREBASE_SIGNIN_ANONYMOUS = 501;
	public static final int HANDLER_FIREBASE_SIGNIN_FACEBOOK = 502;
	public static final int HANDLER_FIREBASE_SIGNOUT = 503;

	public static final int HANDLER_FIREBASE_UPLOAD_SAVE_DATA_FORCE = 601;
	public static final int HANDLER_FIREBASE_UPLOAD_SAVE_DATA = 602;
	public static final int HANDLER_FIREBASE_DOWNLOAD_SAVE_DATA = 603;
	public static final int HANDLER_FIREBASE_METADATA_STORAGE = 604;
}
