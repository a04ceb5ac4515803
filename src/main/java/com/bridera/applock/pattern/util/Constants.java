/*
 * Holds preference keys, fixed values and process-wide static settings. initialize reads the
 * default shared preferences into the static fields and keeps one editor; commitChanges writes the
 * static locked set back through that editor, so initialize must run first. LaunchableAppInfo also
 * reads lockedPackages from here.
 */
package com.bridera.applock.pattern.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridera.applock.pattern.SoundAlarm;

import java.util.HashSet;
import java.util.Set;

public class Constants {

	public static final String LOCK_TIMEOUT_KEY = "lock_timeout_index";
	public static final String PREVENT_UNINSTALL_KEY = "prevent_uninstall_checkbox_pattern";
	public static final String VIBRATE_KEY = "vibrate_checkbox_pattern";
	public static final String SOUND_KEY = "sound_checkbox_pattern";
	public static final String ALARM_KEY = "alarm_checkbox_pattern";
	public static final String ALARM_COUNT_KEY = "alarm_count_index_pattern";
	
	public static final String LOCKED_PACKAGES_SET = "pattern_locked_packages_set";
	public static final String CREATE_PATTERN_KEY = "create_pattern";
	
	/**
	 * Milliseconds between polling ticks, used by both services.
	 */
	public static final int INTERVAL = 500;
	
	public static final String IS_FROM_SERVICE = "com.softwego.applock.pattern.isservice";
	
	public static final String SCHEDULE_BROADCAST = "com.softwego.applock.pattern.receiver";
	
	public static String alarmCount;
	
	public static boolean isAlarm;

	public static boolean isSound;
	public static boolean isVibrate;
	public static boolean isAlarmOn;
	public static boolean isPreventUninstall;
	public static boolean isPatternSet;

	public static int lockTimeout;
	public static Set<String> lockedPackages;
	
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;

	public static SoundAlarm soundAlarm;
	
	public static void initialize(Context context) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		// The timeout is stored as a string of seconds with a default of "30"; text that is not
		// numeric makes parseInt throw.
		lockTimeout = Integer.parseInt(prefs.getString(Constants.LOCK_TIMEOUT_KEY, "30"));
		isPreventUninstall = prefs.getBoolean(Constants.PREVENT_UNINSTALL_KEY, true);
		isVibrate = prefs.getBoolean(Constants.VIBRATE_KEY, true);
		isSound = prefs.getBoolean(Constants.SOUND_KEY, true);
		isAlarm = prefs.getBoolean(Constants.ALARM_KEY, true);
		alarmCount = prefs.getString(Constants.ALARM_COUNT_KEY, "3");
		isPatternSet = prefs.getBoolean(Constants.CREATE_PATTERN_KEY, false);
		// Each call replaces the static set with a fresh copy of the stored one.
		lockedPackages = getLockedPackages(prefs);
	}

	public static void commitChanges() {

		// This uses the editor from initialize and stores whatever set the static field holds at
		// that moment.
		editor.putStringSet(LOCKED_PACKAGES_SET, Constants.lockedPackages);
		editor.commit();
	}
	
	public static Set<String> getLockedPackages(SharedPreferences prefs) {

		// The copy lets callers change the set without touching the instance that preferences
		// returned; a missing key gives an empty set, never null.
		return new HashSet<String>(prefs.getStringSet(LOCKED_PACKAGES_SET, new HashSet<String>()));

	}

	public final static String FINISH_ACTIVITY = "finish_activity";
	
	public static String getPubName(Context context) {
		String packageName = context.getPackageName();
		// Keeps the text between the first "com." and the next dot, e.g.
		// "com.bridera.applock.pattern" gives "bridera".
		packageName = packageName.substring(packageName.indexOf("com.")+4);
		// Without "com.", indexOf returns -1 and the cut starts at index 3, so "org.x.y" gives
		// ".x.y" and then "". A remainder with no dot throws.
		return packageName.substring(0, packageName.indexOf("."));
	}
}
