package com.bridera.applock.pattern.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridera.applock.pattern.util.LoadAppsTask;

/**
 * Receiver that loads the app list again when a package is added or removed.
 */
public class InstallReceiver extends BroadcastReceiver {

	public static InstallReceiver mReceiver = null;

	/**
	 * Lazily creates one shared instance, kept in a static field and reused by every caller.
	 */
	public static InstallReceiver getRecevier() {

		if(mReceiver == null) {
			mReceiver = new InstallReceiver();
		}

		return mReceiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new LoadAppsTask(context).execute(false);
	}

}
