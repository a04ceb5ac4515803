/*
 * Runs a timed alarm on an activity's window: looping sound, repeating vibration and flashing
 * screen brightness, while the controls in a given layout are disabled. setAlarm records the start
 * time and posts alarmRunnable to a Handler. The first run starts sound and vibration, and each
 * later run, every delay ms, toggles brightness. Once ALARM_TIME has passed, the runnable calls
 * cancelAlarm, which re-enables the views, removes pending runs and calls stopAlarm.
 * Constants.isAlarmOn tells the runnable whether the alarm has started, and construction and both
 * stop paths set it to false.
 */
package com.bridera.applock.pattern;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bridera.applock.pattern.util.Constants;

public class SoundAlarm {
	
	private MediaPlayer mp;
	private Vibrator vibrator;
	private boolean hasBrightness;
	private Context context;
	private Window window;
	private RelativeLayout layout;
	private WindowManager.LayoutParams params;
	private PendingIntent sender;
	private AlarmManager am;
	private long alarmStartTime;
	private int delay;
	private Handler alarmHandler;
	private static final int ALARM_TIME = 15000;
	
	public SoundAlarm(Context context, RelativeLayout layout) {
		this.context = context;
		this.layout = layout;
		// The context must be an Activity, or this cast throws ClassCastException.
		window = ((Activity) context).getWindow();
		params = window.getAttributes();
		delay = 1000;
		Constants.isAlarmOn = false;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// A Handler with no Looper argument binds to the constructing thread's Looper, so the
		// runnable runs on that thread.
		alarmHandler = new Handler();
	}
	
	public void startAlarm() {
		mp = MediaPlayer.create(context, R.raw.sound_alarm);
		if (mp != null) {
			mp.setLooping(true);
			mp.start();
		}
		if( vibrator != null ) {
			vibrate();
		}
	}
	
	public void vibrate() {
		int delay = 150;
		// Eight 150 ms entries alternate wait and vibrate, starting with a wait. Repeat index 0
		// loops the whole pattern until cancel is called.
		long[] pattern = {delay, delay, delay, delay, delay, delay, delay, delay};
		vibrator.vibrate(pattern, 0);
		
	}
	
	public void stopAlarm() {
		if( vibrator != null ) {
			vibrator.cancel();
		}
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		// Drops the window's brightness override and returns to the system level.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// The edited params take effect only once they are set back on the window.
		window.setAttributes(params);
		Constants.isAlarmOn = false;
	}
	
	public void setAlarm() {
		// The runnable compares against this to decide when to stop.
		alarmStartTime = System.currentTimeMillis();
        alarmHandler.post(alarmRunnable);
        if (layout != null) {
        	enableViews(false, layout);
        }
        
	}
	
	public void cancelAlarm() {
		if (layout != null) {
        	enableViews(true, layout);
        }
		// Removing the callback drops the post that the runnable queued for its next tick.
		if( alarmHandler != null && alarmRunnable != null ) {
			alarmHandler.removeCallbacks(alarmRunnable);
		}
		if( sender != null && am != null) {
			am.cancel(sender);
		}
		Constants.isAlarmOn = false;
		stopAlarm();
	}
	
	// Starts the alarm on first run, then flashes the screen brightness until ALARM_TIME has passed
	Runnable alarmRunnable = new Runnable() {

		@Override
		public void run() {
			if( !Constants.isAlarmOn ) {
				Toast.makeText(context, context.getResources().getString(R.string.alarm_string), Toast.LENGTH_SHORT).show();
				startAlarm();
				Constants.isAlarmOn = true;
			} else {
				if (hasBrightness) {
					// hasBrightness starts false, so the first flash is 0.9 and later ticks
					// alternate 0.1 and 0.9.
					params.screenBrightness = 0.1f;
				} else {
					params.screenBrightness = 0.9f;
				}
				hasBrightness = !hasBrightness;
				window.setAttributes(params);
			}
			
			if( alarmHandler != null ) {
				// The next run is queued before the time check, and cancelAlarm then removes it.
				// With delay 1000 and ALARM_TIME 15000, the first run starts the alarm and later
				// runs each toggle brightness. The run near 16 seconds finds more than 15000 ms
				// elapsed and stops it.
				alarmHandler.postDelayed(this, delay);
			}
			if ((System.currentTimeMillis() - alarmStartTime) > ALARM_TIME) {
				cancelAlarm();
			}
		}
	};
	
	/**
	 * Recurses into nested groups and sets enabled state only on leaf views; the groups themselves
	 * are left as they are.
	 */
	private void enableViews(boolean  enable, ViewGroup vg){
	    for ( int i = 0; i < vg.getChildCount(); i++ ){
	        View child = vg.getChildAt( i );
	        if(child instanceof ViewGroup){
	        	enableViews(enable,(ViewGroup)child);
	        }else{
	        	child.setEnabled(enable);
	        }
	    }
	}

}
