/*
 * Queries the package manager for every activity that answers the launcher intent, turns each one
 * into a LaunchableAppInfo row with its label, icon and package name, and sorts the rows by label.
 * The sorted rows replace the shared static list in one write, and only then is the finished flag
 * raised, so a thread that sees the flag also sees the new list.
 */
package com.bridera.applock.pattern.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the launchable apps, sorted by label, as the rows of the app list. The list is published,
 * and isTaskFinished set, from the background thread, because MainActivity.doExit waits for them
 * on the UI thread.
 */
public class LoadAppsTask extends AsyncTask<Boolean, Void, Void> {

	private static volatile ArrayList<Item> applicationsList;

	public static volatile boolean isTaskFinished = false;

	private final Context context;

	public LoadAppsTask(Context context) {
		// The task outlives the caller, so it keeps the application context rather than an
		// activity's.
		this.context = context.getApplicationContext();
	}

	public static ArrayList<Item> getApplicationsList() {
		return applicationsList;
	}

	@Override
	protected Void doInBackground(Boolean... params) {
		PackageManager packageManager = context.getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		ArrayList<LaunchableAppInfo> apps = new ArrayList<LaunchableAppInfo>();
		// One ResolveInfo per launcher activity, so a package with two launcher activities gives
		// two rows with the same packageName.
		for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
			LaunchableAppInfo app = new LaunchableAppInfo(
					new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			app.label = info.loadLabel(packageManager);
			app.icon = info.loadIcon(packageManager);
			app.packageName = info.activityInfo.packageName;
			app.subtext = app.packageName;
			apps.add(app);
		}
		// Case is ignored, so "bank" and "Bank" sort together; with labels Camera, Bank, Mail the
		// order becomes Bank, Camera, Mail.
		Collections.sort(apps, new Comparator<LaunchableAppInfo>() {
			@Override
			public int compare(LaunchableAppInfo first, LaunchableAppInfo second) {
				return first.label.toString().compareToIgnoreCase(second.label.toString());
			}
		});

		// A new list is built and assigned whole, so a reader holding the old list never sees it
		// change.
		applicationsList = new ArrayList<Item>(apps);
		// Set after the list write; both fields are volatile, so this order is what makes the flag
		// a safe signal that the list is ready.
		isTaskFinished = true;
		return null;
	}
}
