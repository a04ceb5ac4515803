/*
 * Polls the foreground app every Constants.INTERVAL milliseconds on a Timer thread and opens
 * MainActivity, flagged with IS_FROM_SERVICE, when a package from the stored locked set comes to
 * the front. onStartCommand loads the preferences and schedules the polling task, onDestroy
 * cancels the timer, and onTaskRemoved sets an alarm that restarts the service 3 seconds after its
 * task is removed. Fields carried between ticks (the previous foreground package, the last locked
 * package shown and two timestamps) decide whether returning to a locked app asks for the pattern
 * again.
 */
package com.bridera.applock.pattern.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bridera.applock.pattern.MainActivity;
import com.bridera.applock.pattern.util.Constants;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RetriveRunningAppService extends Service {
	
	private final IBinder mBinder = new MyBinder();
	
	private Set<String> lockedPackages;
	
	private String runningAppPackage = null;
	
	private Timer timer =new Timer();
	
	private TimerTask timerTask;
	
	private SharedPreferences prefs;
	
	/**
	 * Package that last caused the lock screen; it stays empty until the first lock.
	 */
	private String launchedLockedPackage = "";
	
	/**
	 * Wall-clock milliseconds; the task compares startTime minus stopTime against lockTimeout
	 * seconds.
	 */
	long startTime = System.currentTimeMillis();
	
	long stopTime = 0;
	
	boolean isLockedPackageFound = false;
	
	/**
	 * Foreground package seen on the previous tick, never this app's own, so a locked app triggers
	 * only when it newly comes to the front.
	 */
	private static String lastPackage = "";

	public class MyBinder extends Binder {
		public RetriveRunningAppService getService() {
			return RetriveRunningAppService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A previously scheduled task is cancelled and replaced, so a repeated start command keeps
		// one polling task on the timer.
		createTimerTask();
		
		timer.schedule(timerTask, 0, Constants.INTERVAL);
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		
		Intent restartService = new Intent(getApplicationContext(), this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so the restart can wait until the device is
		// awake.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + 3000, restartServicePI);
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A cancelled Timer cannot schedule again, so a new service instance is needed afterwards.
		timer.cancel();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String retriveLaunchedApp() {

		String packageName = "";

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// From API 21 the process name of the first foreground process is taken as the foreground
		// package. This equals the package name only for an app's default process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			// The loop ends at the first process with foreground importance; if none exists, the
			// result stays "".
			for (int i = 0; processes != null && i < processes.size() && packageName.isEmpty(); i++) {
				if (processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					packageName = processes.get(i).processName;
				}
			}
		} else {
			List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
			// getRunningTasks(1) returns only the most recent task, whose top activity gives the
			// package.
			packageName = taskInfo.get(0).topActivity.getPackageName();
		}
		
		return packageName;
	}
	
	private void createTimerTask() {

		if(timerTask == null || timerTask.cancel()) {
			
			timerTask = new TimerTask() {
				
				@Override
				public void run()
				{
					// The set is reread on every tick, so edits take effect within one interval.
					lockedPackages = Constants.getLockedPackages(prefs);
					
					// An empty set skips everything, including the update of lastPackage.
					if(lockedPackages != null && !lockedPackages.isEmpty()) {
						
						runningAppPackage = retriveLaunchedApp();

						for (String packageName : lockedPackages) {
							// Example with lockTimeout 30 (30000 ms): A is left at 10 s, so
							// stopTime is about 10000, and other apps' ticks push startTime to
							// about 49500. Returning at 50 s gives a gap of 39500, which is more
							// than 30000, so A locks again.
							if (runningAppPackage.equals(packageName) && !lastPackage.equals(runningAppPackage)) {
								// Lock again only after the timeout or when another locked app was opened
								if (startTime - stopTime > (Constants.lockTimeout * 1000)
										|| !launchedLockedPackage.equals(packageName)) {
									Intent i = new Intent(RetriveRunningAppService.this, MainActivity.class);
									// NEW_TASK is required to start an activity from a service
									// context.
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra(Constants.IS_FROM_SERVICE, true);
									startActivity(i);

									launchedLockedPackage = packageName;
									isLockedPackageFound = true;
								}

								// The loop stops at the matching package whether or not the lock
								// screen was shown.
								break;
							} else if (isLockedPackageFound) {
								if (runningAppPackage.equals(packageName)) {
									stopTime = System.currentTimeMillis();
								} else {
									startTime = System.currentTimeMillis();
								}
							}
						}
						
						// Skipping this app's own package means the unlock screen does not count
						// as leaving, so the locked app is not locked again right after unlocking.
						if(!runningAppPackage.equals(getPackageName())) {
							lastPackage = runningAppPackage;
						}
					}
				}
			};
		}
	}
}
