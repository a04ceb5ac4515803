/*
 * Entry screen that gates the app behind a lock pattern. onCreate starts loading the app list,
 * registers receivers for screen-on and package events, and loads the interstitial that
 * AppListActivity shows. onResume opens LockPatternActivity to create a pattern, or to compare
 * against the one kept in memory. onActivityResult then moves on to AppListActivity or closes. The
 * static patternEntered counter keeps onResume from reopening the prompt right after a result
 * arrives, and onPause resets it so every later return asks again.
 */
package com.bridera.applock.pattern;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.bridera.applock.pattern.receiver.InstallReceiver;
import com.bridera.applock.pattern.receiver.StartServiceReceiver;
import com.bridera.applock.pattern.receiver.UninstallReceiver;
import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.LoadAppsTask;
import com.bridera.applock.pattern.util.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity {

	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * Package-private static so AppListActivity can show it; null until this activity's onCreate
	 * runs.
	 */
	static InterstitialAd interstitialAd;
	public static int patternEntered;
	/**
	 * Kept only in memory for the life of the process. It is set after creation and sent back as
	 * EXTRA_PATTERN for comparison.
	 */
	private static char[] savedPattern = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StartAppSDK.init(this, "",  "", false);
		setContentView(R.layout.activity_main);
		patternEntered = 0;
		
		// Loads only when there is no list or it is empty, so a recreated activity reuses the
		// static list.
		if (LoadAppsTask.getApplicationsList() == null
				|| LoadAppsTask.getApplicationsList().isEmpty()) {
			LoadAppsTask loadAppsTask = new LoadAppsTask(this);
			loadAppsTask.execute(false);
		}
		
		// Enable auto-saving of the created pattern
		Settings.Security.setAutoSavePattern(this, true);
		
		// register for ACTION_SCREEN_ON broadcast event
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Both receivers share the screen-on filter. All three registrations here must match the
		// unregister calls in onDestroy.
		registerReceiver(StartServiceReceiver.getRecevier(), filter);
		registerReceiver(UninstallReceiver.getRecevier(), filter);
		IntentFilter filterPackage = new IntentFilter();
		filterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
		filterPackage.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filterPackage.addAction(Intent.ACTION_BOOT_COMPLETED);
		filterPackage.addDataScheme("package");
		registerReceiver(InstallReceiver.getRecevier(), filterPackage);
		
		AdRequest adRequest = new AdRequest.Builder()  
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
        .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
        .build();
		interstitialAd= new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.loadAd(adRequest);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set by AppListActivity.onBackPressed; finishing here ends the app without showing the
		// prompt.
		if(getIntent().getBooleanExtra("finish_activity", false)) {
			finish();
		} else {
		
		Constants.initialize(this);
		
		sendScheduleBroadcast();
		
		// open pattern window
		if (patternEntered < 1) {
			if (!Constants.isPatternSet) {
				Intent i = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, 
						this, LockPatternActivity.class);
				startActivityForResult(i, REQ_CREATE_PATTERN);
			} else {
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, 
						this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN,
						savedPattern);
				startActivityForResult(intent, REQ_ENTER_PATTERN);
			}
		}
		}
		
		

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The counter is also reset when LockPatternActivity opens on top, but the result handler
		// raises it again before the next onResume.
		patternEntered = 0;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(StartServiceReceiver.getRecevier());
		unregisterReceiver(UninstallReceiver.getRecevier());
		unregisterReceiver(InstallReceiver.getRecevier());
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CREATE_PATTERN: {
			if (resultCode == RESULT_OK) {
				// 0 becomes 1, so the create prompt is not reopened on the following resume.
				patternEntered += 1;
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				savePattern(pattern);
				doExit();
			}
			break;
		}
		case REQ_ENTER_PATTERN: {
			// Any compare result sets the count to 1, so onResume does not reopen the prompt.
			// RESULT_CANCELED sets it back to 0 so the prompt reopens, and
			// RESULT_TOO_MANY_WRONG closes this screen.
			patternEntered += 1;
			switch (resultCode) {
			case RESULT_OK:
				doExit();
			break;
			case RESULT_CANCELED:
				patternEntered = 0;
			break;
			case LockPatternActivity.RESULT_TOO_MANY_WRONG:
				finish();
			break;
			}
			break;
		}
		// Any request code other than the two above closes this screen.
		default: {
			finish();
			break;
		}
		}
	}
	
	private void doExit() {
		// Reads the extras of the intent that started this activity: either flag closes the screen
		// instead of opening the app list.
		if ( ! getIntent().getBooleanExtra("com.softwego.applock.pattern.isservice", false)
				&& ! getIntent().getBooleanExtra("finish_activity", false)) {
			//wait for LoadAppsTask to finish
			int i = 0;
			// i goes up by 2 toward 600, so this waits at most 300 sleeps of 100 ms, about 30
			// seconds. It then opens the list whether or not the task has finished. It runs on the
			// thread that called doExit.
			while (i < 600 && !LoadAppsTask.isTaskFinished) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			i += 2;
    		}
			startActivity(new Intent(this,AppListActivity.class));
		} else {
		    finish(); 
		}
	}
	
	private void sendScheduleBroadcast() {
		Intent i = new Intent("com.softwego.applock.pattern.receiver");
		i.setClass(this, StartServiceReceiver.class);
		this.sendBroadcast(i);
		// Copies the intent and changes only its target class, so each receiver gets its own
		// explicit broadcast.
		this.sendBroadcast(new Intent(i).setClass(this, UninstallReceiver.class));
	}
	
	private void savePattern(char[] pattern) {
		// Only a create_pattern flag goes through Constants.editor; the pattern itself stays in
		// the static field.
		savedPattern = pattern;
		Constants.editor.putBoolean("create_pattern", true);
		Constants.editor.commit();
	}

	
}
