package com.bridera.applock.pattern.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The lock screen's own settings, kept in the app's default preferences.
 */
public class Settings {

	public static class Security {

		private static final String AUTO_SAVE_PATTERN_KEY = "auto_save_pattern";
		private static final String PATTERN_KEY = "saved_pattern";

		private static SharedPreferences prefs(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context);
		}

		/**
		 * When on, a pattern created on the lock screen is also stored, and the compare screen
		 * checks against it.
		 */
		public static void setAutoSavePattern(Context context, boolean autoSave) {
			prefs(context).edit().putBoolean(AUTO_SAVE_PATTERN_KEY, autoSave).commit();
		}

		public static boolean isAutoSavePattern(Context context) {
			return prefs(context).getBoolean(AUTO_SAVE_PATTERN_KEY, false);
		}

		public static void setPattern(Context context, char[] pattern) {
			prefs(context).edit().putString(PATTERN_KEY, new String(pattern)).commit();
		}

		/** The stored pattern, or null when none is stored. */
		public static char[] getPattern(Context context) {
			String pattern = prefs(context).getString(PATTERN_KEY, null);
			return pattern == null ? null : pattern.toCharArray();
		}
	}
}
