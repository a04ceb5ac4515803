/*
 * Does the same for the uninstall watcher: on any broadcast it starts UninstallService unless a
 * running service already has the class name formed from this app's package plus
 * ".service.UninstallService". getRecevier creates one shared instance on first call and returns
 * it afterwards.
 */
package com.bridera.applock.pattern.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridera.applock.pattern.service.UninstallService;

public class UninstallReceiver extends BroadcastReceiver {
	
	public static UninstallReceiver mReceiver = null;
	
	public static UninstallReceiver getRecevier() {
		
		if(mReceiver == null) {
			mReceiver = new UninstallReceiver();
		}
		
		return mReceiver;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		String myServiceClassName = context.getPackageName() + ".service.UninstallService";
		
		boolean isServiceRunning = false;
		// Every running service is listed, and the loop stops at the first class-name match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (myServiceClassName.equals(service.service.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		
		// A service that is already running is left alone, so its timer task is not replaced.
		if(!isServiceRunning) {
			Intent startServiceIntent = new Intent(context, UninstallService.class);
			context.startService(startServiceIntent);
		}
    }
	
}
