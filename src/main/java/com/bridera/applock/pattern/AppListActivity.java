/*
 * Shows the list of installed apps the user can mark for locking, plus buttons for the store,
 * sharing and settings, and banner and full-screen ads. onCreate wires the buttons and ads once.
 * onResume reloads Constants and builds a new adapter over the static app list that LoadAppsTask
 * fills. onPause commits the Constants changes and notifies StartServiceReceiver. Full-screen ads
 * use the static interstitial that MainActivity creates, and the local ad object is the fallback.
 * Back goes through MainActivity with a finish flag instead of popping this screen.
 */
package com.bridera.applock.pattern;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bridera.applock.pattern.receiver.StartServiceReceiver;
import com.bridera.applock.pattern.util.AppRater;
import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.Item;
import com.bridera.applock.pattern.util.LoadAppsTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;

public class AppListActivity extends Activity {
	private CustomListViewAdapter customListViewAdapter;
	private ListView listView;
	private Window window;
	/**
	 * Built at field initialisation, before onCreate; onResume and onPause below forward the
	 * lifecycle to it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	public static final boolean IS_GOOGLE = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_app_list);
		
		ImageButton gamesAndAppsButton = (ImageButton)findViewById(R.id.games_button);
		gamesAndAppsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The catch covers devices with no app that handles market: URIs, so the click
				// does nothing instead of crashing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
		                    Uri.parse("market://search?q=pub:" + Constants.getPubName(AppListActivity.this))));
				} catch (ActivityNotFoundException e) {
					// no store app on this device
				}
				
			}
		});
		
		ImageButton noAdsButton = (ImageButton)findViewById(R.id.no_ads_button);
		noAdsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				   // Opens the store details page for this fixed package name, not for this app's
				   // own package.
				   final String appPackageName = "com.security.applock.pattern";
				   Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
				   Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				   try {
					   startActivity(rateAppIntent);
				   } catch (ActivityNotFoundException e) {
					   // no store app on this device
				   }
				
			}
		});
		
		ImageButton shareButton = (ImageButton)findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String myAppName = getString(getApplicationInfo().labelRes);		    
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(
			            Intent.EXTRA_TEXT,
			            myAppName
			                    + ": market://details?id="
			                    + getPackageName());
			    startActivity(Intent.createChooser(sendIntent, "")); // empty chooser title
				
			}

		});
		
		ImageButton settingsButton = (ImageButton)findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AppListActivity.this, SettingsActivity.class));
				// The shared interstitial is shown only once MainActivity has created and loaded
				// it. Otherwise the other ad object shows an ad and loads the next one for a later
				// click.
				if(MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
					MainActivity.interstitialAd.show();
				} else {
					startAppAd.showAd(); 
					startAppAd.loadAd();
				}
				
			}
		});
		// The listed test devices and the emulator get test ads for this banner.
		AdView mAdView = (AdView) findViewById(R.id.adMobView);
		AdRequest adRequest = new AdRequest.Builder()  
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
        .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
        .build();
		mAdView.loadAd(adRequest);
		
		// show start slider
		StartAppAd.showSlider(this);
		
		// The startup interstitial or splash ad is shown only when app_launched returns false.
		if(!AppRater.getAppRater().app_launched(this)) {
			if(MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
				MainActivity.interstitialAd.show();
			} else {
				StartAppAd.showSplash(this, savedInstanceState); 
			}
		}
		
		
	}

	public void onResume() {
		super.onResume();
		startAppAd.onResume();
		// Reloads the shared settings before the adapter reads them.
		Constants.initialize(this);
		
		// This is the list LoadAppsTask fills. MainActivity waits a bounded time for that task
		// before opening this screen.
		ArrayList<Item> applicationsList = LoadAppsTask.getApplicationsList();
		listView = (ListView) findViewById(R.id.list_view);
		// A new adapter is built on every resume, so the rows reflect the list and Constants as
		// they are now.
		customListViewAdapter = new CustomListViewAdapter(AppListActivity.this,
				R.layout.row_list, applicationsList);
		listView.setAdapter(customListViewAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the tapped row's position is passed; the adapter works out the lock change
				// from it.
				customListViewAdapter.processLockedPackages(position);
				
			}
		});
		customListViewAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
		// Writes the pending Constants edits before the receiver is notified.
		Constants.commitChanges();
		sendScheduleBroadcast();
		
	}
	
	/**
	 * Does not call super, so this screen is not simply popped. CLEAR_TOP removes this activity
	 * above MainActivity, and the finish_activity extra makes MainActivity finish in onResume, so
	 * Back leaves the app.
	 */
	public void onBackPressed() {
		Intent i = new Intent(AppListActivity.this,MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("finish_activity", true);
		startActivity(i);
		
	}
	
	/**
	 * Returns null until onResume has run once.
	 */
	public CustomListViewAdapter getCustomListViewAdapter() {
		return customListViewAdapter;
	}
	
	private void sendScheduleBroadcast() {
		Intent i = new Intent("com.softwego.applock.pattern.receiver");
		// The explicit class means only StartServiceReceiver gets this broadcast, whatever the
		// action string.
		i.setClass(this, StartServiceReceiver.class);
		AppListActivity.this.sendBroadcast(i);
	}

	

	
}
