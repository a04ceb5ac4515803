/*
 * Every INTERVAL milliseconds, while the prevent-uninstall preference is on (default true), checks
 * the foreground and opens MainActivity when the package installer's uninstall screen, or on API
 * 21+ the installer process, is in front. The exit flag keeps the screen from reopening on each
 * tick until the foreground moves outside this app. Start, stop and restart-after-removal follow
 * the same pattern as the app-polling service, with a restart delay of 1 second.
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
import java.util.Timer;
import java.util.TimerTask;

public class UninstallService extends Service {
	
	private final IBinder mBinder = new MyBinder();
	
	private Timer timer =new Timer();
	
	private TimerTask timerTask;
	
	private SharedPreferences prefs;
	
	/**
	 * Set once the lock screen has been opened for the current installer visit, and cleared when
	 * some other app comes to the front.
	 */
	private boolean exit = false;

	public class MyBinder extends Binder {
		public UninstallService getService() {
			return UninstallService.this;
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
		
		// The task uses the application context both for ActivityManager and for starting the
		// activity.
		createTimerTask(getApplicationContext());
		
	    timer.schedule(timerTask, 0, Constants.INTERVAL);
		
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent){
		Intent restartService = new Intent(getApplicationContext(),this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +1000, restartServicePI); 
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		timer.cancel();
		super.onDestroy();
	}
	
	private void createTimerTask(final Context context) {

		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if(timerTask == null || timerTask.cancel()) {
			
			timerTask = new TimerTask() {
				
				@Override
				public void run()
				{
					// The setting is reread on each tick and also written into the shared static
					// field.
					Constants.isPreventUninstall = prefs.getBoolean(Constants.PREVENT_UNINSTALL_KEY, true);

					if (Constants.isPreventUninstall) {

						String activityName = retriveLaunchedActivity(am);

						// On API 21+ only a process name is available, so the installer process
						// itself matches; on older versions the top activity's class name is
						// compared.
						if (activityName.equals("com.android.packageinstaller.UninstallerActivity")
								|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activityName.equals("com.android.packageinstaller"))) {
							if (!exit) {
								exit = true;

								Intent i = new Intent(context, MainActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra(Constants.IS_FROM_SERVICE, true);
								context.startActivity(i);
							}
						} else {
							// Process names such as this app's package start with its package, so
							// the lock screen keeps exit set; any other name, including "", clears
							// it so the next installer visit locks again.
							if (!activityName.startsWith(context.getPackageName())) {
								exit = false;
							}
						}
					}
				}
			};
		}
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String retriveLaunchedActivity(ActivityManager am) {
		
		// Below API 21 this holds a class name; on API 21+ it holds a process name. It stays ""
		// when no foreground process is found.
		String activityName = "";
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			for (int i = 0; processes != null && i < processes.size() && activityName.isEmpty(); i++) {
				if (processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					activityName = processes.get(i).processName;
				}
			}
		} else {
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			activityName = taskInfo.get(0).topActivity.getClassName();
		}
		
		return activityName;
	}
}
