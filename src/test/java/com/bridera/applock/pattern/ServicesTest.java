/*
 * Checks the background side of the app: which services start, and when the polling services bring
 * up the lock screen. Both services are expected to start with MainActivity, on screen on and
 * after boot, and the shared receivers must be gone once MainActivity is destroyed. The other two
 * tests set the running process list, start one service and wait in real time for the MainActivity
 * intent it starts, covering a locked app and its timeout, and the package installer. Each test's
 * service is destroyed after it, so no polling carries into the next test.
 */
package com.bridera.applock.pattern;

import static com.bridera.applock.pattern.LockScreenTest.PATTERN;
import static com.bridera.applock.pattern.LockScreenTest.draw;
import static com.bridera.applock.pattern.LockScreenTest.givenPattern;
import static com.bridera.applock.pattern.LockScreenTest.handBack;
import static com.bridera.applock.pattern.LockScreenTest.openLockScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bridera.applock.pattern.receiver.InstallReceiver;
import com.bridera.applock.pattern.receiver.StartServiceReceiver;
import com.bridera.applock.pattern.receiver.UninstallReceiver;
import com.bridera.applock.pattern.service.RetriveRunningAppService;
import com.bridera.applock.pattern.service.UninstallService;
import com.bridera.applock.pattern.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private Application app;
	private Service service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopPolling() {
		if (service != null) {
			service.onDestroy();
		}
	}

	private Set<String> startedServices() {
		// Idling first lets pending broadcasts run; the services they start are then drained into
		// a set of class names, so repeats collapse and the set holds each service started since
		// the last call.
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> started = new HashSet<String>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	@Test
	public void bothServicesStartWithTheAppOnScreenOnAndAfterBoot() {
		Set<String> both = new HashSet<String>(Arrays.asList(RetriveRunningAppService.class.getName(), UninstallService.class.getName()));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(both, startedServices());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(both, startedServices());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(both, startedServices());
		main.pause().stop().destroy();
		for (ShadowApplication.Wrapper left : shadowOf(app).getRegisteredReceivers()) {
			// The receivers are shared static instances, so identity against getRecevier() tells
			// whether any is still registered.
			assertTrue(Arrays.asList(StartServiceReceiver.getRecevier(), UninstallReceiver.getRecevier(), InstallReceiver.getRecevier())
					.indexOf(left.broadcastReceiver) < 0);
		}
	}

	/** As on a device, the list starts with this app's own process, running its service. */
	private static void inFront(String packageName) {
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
		own.processName = RuntimeEnvironment.getApplication().getPackageName();
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = packageName;
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		listProcesses(own, process);
	}

	/**
	 * Called with no arguments, this sets an empty process list.
	 */
	private static void listProcesses(ActivityManager.RunningAppProcessInfo... processes) {
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(processes));
	}

	/** The lock screen that the service opened within the time, or null. */
	private Intent lockScreenWithin(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				// Whatever the service starts must be MainActivity marked as coming from the
				// service.
				assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
				assertTrue(started.getBooleanExtra(Constants.IS_FROM_SERVICE, false));
				return started;
			}
			// The service works on its own timing, so the check repeats every 50 ms until the
			// deadline.
			Thread.sleep(50);
		}
		return null;
	}

	private void startService(Class<? extends Service> serviceClass) {
		// Creates the service and delivers one start command with flags 0 and start id 1.
		service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).get();
	}

	@Test
	public void lockedAppInFrontBringsUpTheLockScreenAsTheTimeoutRules() throws Exception {
		givenPattern(PATTERN);
		// Bank and Mail are locked with a timeout of "2"; later the test expects an absence of 0.8
		// s not to prompt and one of 3 s to prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet(Constants.LOCKED_PACKAGES_SET, new HashSet<String>(Arrays.asList("com.example.bank", "com.example.mail")))
				.putString(Constants.LOCK_TIMEOUT_KEY, "2").commit();
		// Reloads the static settings from the preferences just written.
		Constants.initialize(app);
		inFront("com.example.notes");
		startService(RetriveRunningAppService.class);
		assertNull(lockScreenWithin(700));

		inFront("com.example.bank");
		Intent lock = lockScreenWithin(1500);
		assertNotNull(lock);
		// The service's intent makes MainActivity ask for COMPARE; after the right pattern it
		// finishes without opening the app list.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, lock).setup();
		LockPatternActivity lockScreen = openLockScreen(main, LockPatternActivity.ACTION_COMPARE_PATTERN);
		draw(lockScreen, PATTERN);
		handBack(main, lockScreen);
		assertTrue(main.get().isFinishing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		// Staying in the unlocked app must not prompt again.
		assertNull("staying in the app", lockScreenWithin(1200));

		inFront("com.example.notes");
		Thread.sleep(800);
		inFront("com.example.bank");
		assertNull("back within the timeout", lockScreenWithin(1200));

		inFront("com.example.notes");
		Thread.sleep(3000);
		inFront("com.example.bank");
		assertNotNull("back after the timeout", lockScreenWithin(1500));

		// Unlocking Bank does not cover Mail; switching to it prompts at once.
		inFront("com.example.mail");
		assertNotNull("another locked app", lockScreenWithin(1500));

		// Removing the task is expected to schedule an alarm with the AlarmManager.
		service.onTaskRemoved(new Intent());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		service.onDestroy();
		inFront("com.example.bank");
		// Once the service is destroyed, a locked app in front brings up nothing.
		assertNull("after the service is gone", lockScreenWithin(1200));
	}

	@Test
	public void packageInstallerInFrontBringsUpTheLockScreenOncePerVisit() throws Exception {
		// The service starts with nothing running and gets 300 ms before the installer appears.
		listProcesses();
		startService(UninstallService.class);
		Thread.sleep(300);
		inFront("com.android.packageinstaller");
		// One prompt per visit: the installer staying in front does not prompt again, and only
		// leaving it for another app and coming back does.
		assertNotNull(lockScreenWithin(1500));
		assertNull(lockScreenWithin(1200));
		inFront("com.android.launcher");
		Thread.sleep(800);
		inFront("com.android.packageinstaller");
		assertNotNull(lockScreenWithin(1500));

		// Turning this preference off stops the installer prompt, without Constants.initialize
		// being called.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.PREVENT_UNINSTALL_KEY, false).commit();
		inFront("com.android.launcher");
		Thread.sleep(800);
		inFront("com.android.packageinstaller");
		assertNull(lockScreenWithin(1200));

		service.onTaskRemoved(new Intent());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
