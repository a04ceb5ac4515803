/*
 * Runs the app list against a Robolectric package manager holding three launchable apps. Before
 * each test the apps are installed and LoadAppsTask is run to completion, so every activity builds
 * on a known list. The tests check the rows and the lock toggle with its saving on pause, the list
 * reloading after package broadcasts, the start intents of the list's buttons and of Back, and
 * when the rating dialog appears. The helpers find rows by their label text, so each check goes by
 * what the user sees rather than by position.
 */
package com.bridera.applock.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.LoadAppsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	private Application app;
	private ShadowPackageManager packageManager;

	@Before
	public void installApps() throws Exception {
		app = RuntimeEnvironment.getApplication();
		packageManager = shadowOf(app.getPackageManager());
		install("com.example.camera", "Camera");
		install("com.example.bank", "Bank");
		install("com.example.mail", "Mail");
		// get() blocks until doInBackground returns, so the static list already holds Bank, Camera
		// and Mail, in that order, when the first activity is built.
		new LoadAppsTask(app).execute(false).get();
	}

	/**
	 * Installs a package and gives it an activity named after the package plus ".Main" with a MAIN
	 * and LAUNCHER filter; without the filter LoadAppsTask's launcher query would not find the
	 * package.
	 */
	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Read back as the label, which the row shows and the list is sorted by.
		info.applicationInfo.nonLocalizedLabel = label;
		packageManager.installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
	}

	/** The list's row that shows the label, or null. */
	private static View row(AppListActivity list, String label) {
		ListView listView = (ListView) list.findViewById(R.id.list_view);
		// Robolectric does not lay out a ListView on its own; this creates the child rows so that
		// getChildAt can reach them.
		shadowOf(listView).populateItems();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
				return row;
			}
		}
		// A null result is what lets a test assert that a removed app has left the list.
		return null;
	}

	private static int lockImage(View row) {
		// The drawable's source resource id tells the locked image from the unlocked one.
		return shadowOf(((ImageView) row.findViewById(R.id.lock_image)).getDrawable()).getCreatedFromResId();
	}

	private void tap(AppListActivity list, String label) {
		ListView listView = (ListView) list.findViewById(R.id.list_view);
		// The click goes by child index, so the label has to be on a row that row() finds.
		shadowOf(listView).performItemClick(listView.indexOfChild(row(list, label)));
	}

	private String nextStartedData() {
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void listShowsAppsAndATapLocksOrUnlocks() {
		// setup() runs create, start and resume, so the adapter is filled before rows are read.
		ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
		AppListActivity list = controller.get();
		View bank = row(list, "Bank");
		assertEquals("com.example.bank", ((TextView) bank.findViewById(R.id.item_subtext)).getText().toString());
		assertNotNull(((ImageView) bank.findViewById(R.id.item_image)).getDrawable());
		assertEquals(R.drawable.unlocked, lockImage(bank));
		assertNotNull(row(list, "Camera"));
		assertNotNull(row(list, "Mail"));

		// The tap flips Bank to locked; the pause that follows is when the set reaches the default
		// preferences.
		tap(list, "Bank");
		assertEquals(R.drawable.locked, lockImage(row(list, "Bank")));
		controller.pause();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet(Constants.LOCKED_PACKAGES_SET, null)
				.contains("com.example.bank"));

		// After resuming, a second tap finds Bank already in the set, so it is removed and the row
		// shows unlocked again.
		controller.resume();
		tap(list, "Bank");
		assertEquals(R.drawable.unlocked, lockImage(row(list, "Bank")));
	}

	/**
	 * Sends a package broadcast and waits for the reload that it sets off to change the list's
	 * size.
	 */
	private void sendPackageBroadcast(String action, String packageName) throws Exception {
		int before = LoadAppsTask.getApplicationsList().size();
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
		// Idling the main looper delivers the broadcast, so the receiver starts its LoadAppsTask.
		shadowOf(Looper.getMainLooper()).idle();
		// The task runs on a background thread, so this polls up to 100 times 50 ms, about 5 s; a
		// reload that leaves the size unchanged would use the full wait.
		for (int wait = 0; wait < 100 && LoadAppsTask.getApplicationsList().size() == before; wait++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void installedAndRemovedPackagesRefreshTheList() throws Exception {
		// MainActivity is set up first; the test relies on it for the package broadcasts to reload
		// the list.
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();

		install("com.example.games", "Games");
		sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.games");
		// The test expects the rows to show the reloaded list only after a pause and resume.
		controller.pause().resume();
		assertNotNull(row(controller.get(), "Games"));

		// With Mail gone from the package manager, the next load has one row fewer, which ends the
		// wait in sendPackageBroadcast.
		packageManager.deletePackage("com.example.mail");
		sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
		controller.pause().resume();
		assertNull(row(controller.get(), "Mail"));
	}

	@Test
	public void listButtonsStartTheirIntentsAndBackClosesWithoutPrompt() {
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		// Drops the activities started during setup, so each read below gets the intent of the
		// button just clicked.
		shadowOf(app).clearNextStartedActivities();
		list.findViewById(R.id.games_button).performClick();
		assertEquals("market://search?q=pub:bridera", nextStartedData());
		list.findViewById(R.id.no_ads_button).performClick();
		assertEquals("market://details?id=com.security.applock.pattern", nextStartedData());
		list.findViewById(R.id.share_button).performClick();
		// Share starts a chooser; the text to share sits in the send intent wrapped as its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("App Lock Pattern: market://details?id=com.bridera.applock.pattern",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		list.findViewById(R.id.settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		list.onBackPressed();
		// Back starts MainActivity; built from that intent, MainActivity is expected to finish at
		// once and start nothing, so no lock screen is asked for.
		Intent back = shadowOf(app).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Each call builds a fresh AppListActivity, which counts as one launch; resetting ShadowDialog
	 * first makes the result null unless this launch showed a dialog.
	 */
	private Dialog launchList() {
		ShadowDialog.reset();
		Robolectric.buildActivity(AppListActivity.class).setup();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rateDialogOnThirdLaunchUntilLaterIsNotChosen() {
		// The dialog stays away for two launches and shows on the third; Later only hides it, so
		// the launch after that shows it again.
		assertNull(launchList());
		assertNull(launchList());
		Dialog dialog = launchList();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.button_later).performClick();
		assertFalse(dialog.isShowing());
		assertNotNull(launchList());

		// Each of these four buttons is expected to stop the dialog for good; sad and neutral are
		// expected to open a mail link, happy a store page, and never to start nothing.
		int[] stoppers = {R.id.button_sad, R.id.button_neutral, R.id.button_happy, R.id.button_never};
		String[] started = {"mailto:", "mailto:", "market://details?id=com.bridera.applock.pattern", null};
		for (int i = 0; i < stoppers.length; i++) {
			// Clearing the rater's preferences restarts the launch count, so each button gets its
			// own two quiet launches and a third with the dialog.
			app.getSharedPreferences("apprater", 0).edit().clear().commit();
			launchList();
			launchList();
			shadowOf(app).clearNextStartedActivities();
			launchList().findViewById(stoppers[i]).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			// For the never button the intent itself must be null; for the rest only the start of
			// its data string, as long as the expected text, is compared.
			assertEquals(started[i], started[i] == null ? intent : intent.getDataString().substring(0, started[i].length()));
			assertNull(launchList());
		}
	}
}
