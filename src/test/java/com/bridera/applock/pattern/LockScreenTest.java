/*
 * Drives MainActivity and LockPatternActivity through whole lock screen flows by dispatching touch
 * strokes onto the pattern grid. The static helpers draw a pattern, open the lock screen that
 * MainActivity asked for, hand its result back, and store a pattern beforehand; ServicesTest uses
 * them too. The tests cover the first start that creates a pattern, the refusal of short and
 * unconfirmed patterns, vibration per dot, the compare screen with wrong and right drawings, the
 * alarm after repeated wrong drawings, and the closing of MainActivity when the alarm is off.
 */
package com.bridera.applock.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	/** Dots 0 to 8, row by row: the top row, then down the right side. */
	static final int[] PATTERN = {0, 1, 2, 5};
	/**
	 * Bottom row, then the middle of the right column; as characters PATTERN becomes "1236" and
	 * OTHER becomes "7896".
	 */
	static final int[] OTHER = {6, 7, 8, 5};

	/** Draws the dots in one stroke on the lock screen's grid. */
	static void draw(Activity lockScreen, int... dots) {
		View grid = lockScreen.findViewById(R.id.lock_pattern);
		float x = 0, y = 0;
		for (int i = 0; i < dots.length; i++) {
			// The centre of the dot, as the grid computes it: dot 5 is column 2 and row 1, so x is
			// 2.5/3 of the width and y is 1.5/3 of the height, inside the dot's hit radius.
			x = (dots[i] % 3 + 0.5f) * grid.getWidth() / 3;
			y = (dots[i] / 3 + 0.5f) * grid.getHeight() / 3;
			// The first dot starts the stroke with ACTION_DOWN, which also clears any earlier
			// pattern; each later dot is one move with no history, so only the dot centres are
			// touched.
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Lifting at the last point is what hands the pattern to the activity.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Opens the lock screen that MainActivity asks for, as Android would: MainActivity pauses. */
	static LockPatternActivity openLockScreen(ActivityController<MainActivity> main, String action) {
		Intent ask = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(action, ask.getAction());
		// Pausing before building the lock screen matches the order Android uses when one activity
		// starts another.
		main.pause();
		// The lock screen is built from MainActivity's own intent, so its action decides between
		// create and compare.
		return Robolectric.buildActivity(LockPatternActivity.class, ask).setup().get();
	}

	/** Hands the finished lock screen's result back to MainActivity, which then resumes. */
	static void handBack(ActivityController<MainActivity> main, LockPatternActivity lockScreen) {
		ShadowActivity shadow = shadowOf(lockScreen);
		assertTrue(lockScreen.isFinishing());
		// The original request intent goes back with the result, so MainActivity can tell which
		// request is answered.
		shadowOf(main.get()).receiveResult(lockScreen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		main.resume();
	}

	static void assertNextScreen(Activity activity, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	static void givenPattern(int... dots) {
		Context context = RuntimeEnvironment.getApplication();
		// With this flag set and a pattern stored, MainActivity is expected to ask for COMPARE
		// rather than CREATE.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("create_pattern", true).commit();
		StringBuilder pattern = new StringBuilder();
		for (int dot : dots) {
			// The same digit encoding as LockPatternActivity.toChars: dot 0 is '1' and dot 8 is
			// '9'.
			pattern.append((char) ('1' + dot));
		}
		// Stored through Settings, so comparePattern finds it before it looks at any intent extra.
		Settings.Security.setPattern(context, pattern.toString().toCharArray());
	}

	private static String message(Activity lockScreen) {
		return ((TextView) lockScreen.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void launcherOpensMainActivityWhichAsksToCreateAPattern() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Confirms that the manifest makes MainActivity the launcher activity.
		assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
		assertEquals(context.getString(R.string.msg_draw_new_pattern), message(lockScreen));
	}

	@Test
	public void firstStartCreatesPatternThenOpensAppList() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_CREATE_PATTERN);
		draw(lockScreen, PATTERN);
		draw(lockScreen, PATTERN);
		assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
		// Dots 0, 1, 2 and 5 give "1236".
		assertArrayEquals("1236".toCharArray(), shadowOf(lockScreen).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
		handBack(main, lockScreen);
		assertNextScreen(main.get(), AppListActivity.class);
	}

	@Test
	public void createRefusesShortPatternAndDifferentConfirmationAndStartsOver() {
		Context context = RuntimeEnvironment.getApplication();
		LockPatternActivity lockScreen = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
		// Three dots are fewer than the minimum of four, so the drawing is refused and no first
		// pattern is kept.
		draw(lockScreen, 0, 1, 2);
		assertEquals(context.getString(R.string.msg_pattern_too_short), message(lockScreen));
		draw(lockScreen, PATTERN);
		assertEquals(context.getString(R.string.msg_redraw_pattern), message(lockScreen));
		// A differing confirmation drops the first pattern, so the next OTHER counts as a new
		// first drawing and the one after it confirms it.
		draw(lockScreen, OTHER);
		assertEquals(context.getString(R.string.msg_patterns_differ), message(lockScreen));
		assertFalse(lockScreen.isFinishing());
		draw(lockScreen, OTHER);
		draw(lockScreen, OTHER);
		assertArrayEquals("7896".toCharArray(), shadowOf(lockScreen).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
	}

	@Test
	public void eachDotVibratesOnlyWithVibrateOn() {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		LockPatternActivity lockScreen = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent(LockPatternActivity.ACTION_CREATE_PATTERN)).setup().get();
		// The flag is static and read on each added dot, so changing it between strokes takes
		// effect at once.
		Constants.isVibrate = false;
		draw(lockScreen, 0);
		assertFalse(shadowOf(vibrator).isVibrating());
		Constants.isVibrate = true;
		draw(lockScreen, 0);
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void laterStartAsksForPatternUntilItIsRight() {
		givenPattern(PATTERN);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		// Back cancels; the next open asserts COMPARE again, so a cancelled check is expected to
		// make MainActivity ask once more.
		lockScreen.onBackPressed();
		handBack(main, lockScreen);

		lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		draw(lockScreen, OTHER);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_wrong_pattern), message(lockScreen));
		assertFalse(lockScreen.isFinishing());
		// The wrong drawing before does not block a right one; the activity finishes and
		// MainActivity goes on to the app list.
		draw(lockScreen, PATTERN);
		handBack(main, lockScreen);
		assertNextScreen(main.get(), AppListActivity.class);
	}

	@Test
	@Config(instrumentedPackages = "com.bridera.applock.pattern") // SoundAlarm's clock runs with the looper's
	public void alarmAfterAlarmCountWrongPatternsThenTakesPatternsAgain() {
		givenPattern(PATTERN);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		// With the stored settings, the test expects the alarm on the third wrong drawing and not
		// before.
		draw(lockScreen, OTHER);
		draw(lockScreen, OTHER);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		draw(lockScreen, OTHER);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lockScreen.getString(R.string.alarm_string), ShadowToast.getTextOfLatestToast());
		// The alarm disables the grid, so the right pattern drawn next is ignored and the screen
		// stays open.
		assertFalse(lockScreen.findViewById(R.id.lock_pattern).isEnabled());
		draw(lockScreen, PATTERN);
		assertFalse(lockScreen.isFinishing());

		// The grid is still disabled after 10 s and enabled again by 17 s; the wrong count was
		// reset when the alarm began.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(lockScreen.findViewById(R.id.lock_pattern).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertTrue(lockScreen.findViewById(R.id.lock_pattern).isEnabled());
		draw(lockScreen, PATTERN);
		assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
	}

	@Test
	public void withAlarmOffTheLastWrongPatternClosesMainActivity() {
		givenPattern(PATTERN);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("alarm_checkbox_pattern", false).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		draw(lockScreen, OTHER);
		draw(lockScreen, OTHER);
		assertFalse(lockScreen.isFinishing());
		draw(lockScreen, OTHER);
		// 2 is RESULT_TOO_MANY_WRONG, whose field this test cannot reach.
		assertEquals(2, shadowOf(lockScreen).getResultCode());
		handBack(main, lockScreen);
		assertTrue(main.get().isFinishing());
	}
}
