/*
 * Keeps the app-polling service alive: on any broadcast it receives, it lists every running
 * service and starts RetriveRunningAppService only when none has the class name built from this
 * app's package plus ".service.RetriveRunningAppService". The static accessor hands out one lazily
 * created instance, so callers share one receiver object.
 */
package com.bridera.applock.pattern.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridera.applock.pattern.service.RetriveRunningAppService;

public class StartServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Null until getRecevier first runs; it then holds the one instance that is reused afterwards.
	 */
	public static StartServiceReceiver mReceiver = null;
	
	public static StartServiceReceiver getRecevier() {
		
		if(mReceiver == null) {
			mReceiver = new StartServiceReceiver();
		}
		
		return mReceiver;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		String myServiceClassName = context.getPackageName() + ".service.RetriveRunningAppService";
		
		boolean isServiceRunning = false;
		// Integer.MAX_VALUE asks for all running services rather than a capped list, so the match
		// cannot be cut off.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (myServiceClassName.equals(service.service.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		
		// Starting only when absent avoids another onStartCommand, which would cancel and
		// reschedule the service's polling task.
		if(!isServiceRunning) {
			Intent startServiceIntent = new Intent(context, RetriveRunningAppService.class);
			context.startService(startServiceIntent);
		}
    }
	
}
