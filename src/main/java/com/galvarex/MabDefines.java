/*
 * Fixed boolean switches for debug mode, logging, store integrations, expansion files, analytics
 * and a crash handler; static final, they cannot change at run time.
 */
package com.galvarex;

public class MabDefines {
	//Compile time defines
	public static final Boolean DEBUG = false;
	public static final Boolean LOGGING_ENABLED = true;
	public static final Boolean ENABLE_GOOGLE_STORE = false;
	public static final Boolean ENABLE_AMAZON_STORE = false;
	public static final Boolean ENABLE_APK_EXPANSION_FILES = true;
	public static final Boolean ENABLE_OMNITURE_ANDROID = false;
	public static final Boolean ENABLE_OMNITURE_DEV_MODE_ANDROID = false;
	public static final Boolean ENABLE_CRASH_HANDLER = true;
}
