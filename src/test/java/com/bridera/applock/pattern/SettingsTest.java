/*
 * Robolectric tests of the settings screen and how it ties into the lock flow. One test checks the
 * preference list's rows and summaries, and that the choices made there show up in the static
 * fields of Constants once the screen pauses. The other two check that a pattern set from
 * settings, or one saved and then dropped from memory, is the one that unlocks the app afterwards.
 * Pattern drawing and result hand-back reuse LockScreenTest's helpers.
 */
package com.bridera.applock.pattern;

import static com.bridera.applock.pattern.LockScreenTest.OTHER;
import static com.bridera.applock.pattern.LockScreenTest.PATTERN;
import static com.bridera.applock.pattern.LockScreenTest.assertNextScreen;
import static com.bridera.applock.pattern.LockScreenTest.draw;
import static com.bridera.applock.pattern.LockScreenTest.givenPattern;
import static com.bridera.applock.pattern.LockScreenTest.handBack;
import static com.bridera.applock.pattern.LockScreenTest.openLockScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bridera.applock.pattern.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Row views are populated first so the click has an item to hit, and the main looper is idled
	 * afterwards so any dialog or change the click posts runs before the caller checks.
	 */
	private static void clickRow(SettingsActivity settings, int position) {
		ListView list = settings.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowSevenEntriesAndChoicesReachTheApp() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertEquals(7, settings.getListView().getAdapter().getCount());
		assertEquals("30 seconds", settings.findPreference(Constants.LOCK_TIMEOUT_KEY).getSummary().toString());
		assertEquals("3 wrong patterns", settings.findPreference(Constants.ALARM_COUNT_KEY).getSummary().toString());

		clickRow(settings, 1);
		// Row 1 holds the lock timeout, and its fourth choice is the one shown as "1 minute",
		// which reads back as 60 once paused.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 minute", settings.findPreference(Constants.LOCK_TIMEOUT_KEY).getSummary().toString());
		// Rows 2 to 5 are the four checkboxes, each clicked once; the check below expects all four
		// flags to end up false.
		for (int checkBox = 2; checkBox <= 5; checkBox++) {
			clickRow(settings, checkBox);
		}
		// Constants is only checked after pause, the point at which the test expects the settings
		// to have reached it.
		controller.pause();
		assertEquals(60, Constants.lockTimeout);
		assertFalse(Constants.isPreventUninstall || Constants.isVibrate || Constants.isSound || Constants.isAlarm);
	}

	@Test
	public void patternCreatedInSettingsUnlocksFromThenOn() {
		givenPattern(PATTERN);
		// The app's start turns on auto-saving, before the list and its settings can be reached.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickRow(settings, 0);
		Intent create = shadowOf(settings).getNextStartedActivity();
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
		LockPatternActivity lockScreen = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
		// Creating takes two draws, a first one and a matching confirm, and the screen finishes
		// after the second.
		draw(lockScreen, OTHER);
		draw(lockScreen, OTHER);
		assertTrue(lockScreen.isFinishing());

		main = Robolectric.buildActivity(MainActivity.class).setup();
		lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		// The pattern given at the start no longer unlocks, so the screen stays open until OTHER,
		// the one set in settings, is drawn.
		draw(lockScreen, PATTERN);
		assertFalse(lockScreen.isFinishing());
		draw(lockScreen, OTHER);
		handBack(main, lockScreen);
		assertNextScreen(main.get(), AppListActivity.class);
	}

	@Test
	public void savedPatternUnlocksAfterTheInMemoryOneIsGone() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
		draw(lockScreen, PATTERN);
		draw(lockScreen, PATTERN);
		handBack(main, lockScreen);
		// A process restart loses MainActivity's in-memory copy.
		Field savedPattern = MainActivity.class.getDeclaredField("savedPattern");
		savedPattern.setAccessible(true);
		// The field is static, so a null target clears it for the whole class.
		savedPattern.set(null, null);

		main = Robolectric.buildActivity(MainActivity.class).setup();
		lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		draw(lockScreen, PATTERN);
		// Finishing here means the pattern read back from storage matched.
		assertTrue(lockScreen.isFinishing());
	}
}
