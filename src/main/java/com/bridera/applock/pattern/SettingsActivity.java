package com.bridera.applock.pattern;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bridera.applock.pattern.util.Constants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null, because toString is called on it directly.
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				// For lists, set the summary to the description of the
				// selected value
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value that is not among the entry values. That
				// clears the summary instead of indexing out of range.
				int index = listPreference.findIndexOfValue(stringValue);
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// activity_settings must contain a ListView with id android:id/list, which
		// PreferenceActivity fills. Preferences are added only after this layout is set.
		setContentView(R.layout.activity_settings);
		setupSimplePreferencesScreen();
	
		AdView mAdView = (AdView) findViewById(R.id.adMobView);
		AdRequest adRequest = new AdRequest.Builder()  
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("D9865BCC51E554456E1471C8FB84640C")
        .addTestDevice("60F7C7D05C7864FA86A40E80A1DBDECB")
        .build();
		mAdView.loadAd(adRequest);
		
	}
	
	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'Create pattern' preferences.
		addPreferencesFromResource(R.xml.pref_create_pattern);
		// Resources appear in the order they are added. findPreference only finds keys that are
		// already added, so each lookup must follow the addPreferencesFromResource that adds its
		// key. A missing key gives null here.
		findPreference("create_pattern").setOnPreferenceClickListener(createPatternListener);

		// Add 'Lock timeout' preferences.
		addPreferencesFromResource(R.xml.pref_lock_timeout);
		bindPreferenceSummaryToValue(findPreference("lock_timeout_index"));

		// Add 'Prevent uninstall' preferences.
		addPreferencesFromResource(R.xml.pref_prevent_uninstall);

		// Add 'Vibrate' preferences.
		addPreferencesFromResource(R.xml.pref_vibrate);
		
		// Add 'Sound' preferences.
		addPreferencesFromResource(R.xml.pref_sound);
		
		// Add 'Alarm' preferences.
		addPreferencesFromResource(R.xml.pref_alarm);
		
		// Add 'Alarm count' preferences.
		addPreferencesFromResource(R.xml.pref_alarm_count);
		bindPreferenceSummaryToValue(findPreference("alarm_count_index_pattern"));
	}

	Preference.OnPreferenceClickListener createPatternListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent i = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, 
					SettingsActivity.this, LockPatternActivity.class);
		    // CLEAR_TOP removes any activities above an existing LockPatternActivity in its task
		    // before it comes to the front.
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("com.softwego.applock.pattern.isservice", false);
			i.putExtra("create_pattern", true);
			SettingsActivity.this.startActivity(i);
			// Returning false leaves the click unconsumed, so the preference's default click
			// handling still runs after the pattern screen is started.
			return false;
		}
	};

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits before comparing. For example, a layout of size LARGE (3) is
		// below XLARGE (4) and gives false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if device doesn't have newer APIs like [Fragment], or if the device
	 * doesn't have an extra-large screen. In these cases, a single-pane
	 * "simplified" settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		// ALWAYS_SIMPLE_PREFS is true, so this always returns true. The single-list screen is
		// always built and onIsMultiPane always returns false.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * Attaches the summary listener, then calls it once with the stored value so the summary is
	 * filled before any change. The stored value is read with getString and "" as the default, so
	 * the key must hold a string or be absent.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		// Constants is re-initialized on leaving, after the user may have changed settings here.
		Constants.initialize(this);
		super.onBackPressed();
	}

	public void onPause() {
		super.onPause();
		Constants.initialize(this);
		
	}
		/**
	 * This fragment shows create pattern preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ChangePasscodePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_create_pattern);
			bindPreferenceSummaryToValue(findPreference("create_pattern"));
		}
	}

	/**
	 * This fragment shows lock timeout preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class LockTimeoutPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_lock_timeout);
			bindPreferenceSummaryToValue(findPreference("lock_timeout_index"));
		}
	}
	
	/**
	 * Requires HONEYCOMB because PreferenceFragment exists only from that level, like the
	 * fragments above.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreventUninstallPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_prevent_uninstall);
			bindPreferenceSummaryToValue(findPreference("prevent_uninstall_checkbox_pattern"));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class VibratePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_vibrate);
			bindPreferenceSummaryToValue(findPreference("vibrate_checkbox_pattern"));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SoundPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_sound);
			bindPreferenceSummaryToValue(findPreference("sound_checkbox_pattern"));
		}

	}
	
}
