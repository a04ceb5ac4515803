/*
 * Counts launches in a private "apprater" preferences file and shows a feedback dialog from the
 * third launch on while still within one day of the first launch, until a choice stores
 * "dontshowagain". In the dialog, sad and neutral open mail, happy opens the store page, later
 * only dismisses, and never just stores the flag. app_launched passes its editor to
 * showRateDialog, so button taps commit the flag through that same editor.
 */
package com.bridera.applock.pattern.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bridera.applock.pattern.R;

public class AppRater {

	private static final int DAYS_UNTIL_PROMPT = 1;

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static AppRater theAppRater = null;

	/**
	 * Lazily created shared instance; the object holds no state of its own, since all counters
	 * live in preferences.
	 */
	public static AppRater getAppRater() {

		if (theAppRater == null) {
			theAppRater = new AppRater();
		}

		return theAppRater;
	}

	/**
	 * Call this method as the start of the activity
	 * @param mContext
	 *            pass context of the activity from which it is calling
	 * @return true if the rate dialog was shown
	 */
	public boolean app_launched(Context mContext) {
		
		boolean willShow = false;
		
		SharedPreferences prefs = mContext.getSharedPreferences(
				"apprater", Context.MODE_PRIVATE);
		
		// Once the flag is set, the method returns false without counting the launch.
		if (prefs.getBoolean("dontshowagain", false)) {
			return willShow;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first-launch time is recorded yet, so the current time is saved.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Prompt only within the first n days after the first launch
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() <= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
				willShow = true;
			}
		}

		// This commit saves the count and the date; the flag set by the buttons is committed later
		// through the same editor.
		editor.commit();
		
		return willShow;
	}

	@SuppressLint("StringFormatInvalid")
	public void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {

		final String packageName = mContext.getPackageName();
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.rate_layout);
		// The title is the app's label resource, and the left icon is the app icon.
		dialog.setTitle(mContext.getString(mContext.getApplicationInfo().labelRes));
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				mContext.getApplicationInfo().icon);

		ImageButton buttonSad = (ImageButton) dialog
				.findViewById(R.id.button_sad);
		buttonSad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendEmail(mContext);

				// The editor may be null, which lets callers show the dialog without storing the
				// choice.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}

				dialog.dismiss();

				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.feedback_string),
						Toast.LENGTH_LONG).show();
			}
		});

		ImageButton buttonNeutral = (ImageButton) dialog
				.findViewById(R.id.button_neutral);
		buttonNeutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendEmail(mContext);

				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}

				dialog.dismiss();

				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.feedback_string),
						Toast.LENGTH_LONG).show();
			}
		});

		ImageButton buttonHappy = (ImageButton) dialog
				.findViewById(R.id.button_happy);
		buttonHappy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The market: URI is handled by an installed store app; without one, the exception
				// is swallowed and the flag is still stored.
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
					// no store app on this device
				}

				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}

				dialog.dismiss();

				Toast.makeText(
						mContext,
						mContext.getResources()
								.getString(R.string.rate_question),
						Toast.LENGTH_LONG).show();
			}
		});

		// "Later" stores nothing, so the next qualifying launch shows the dialog again.
		Button buttonLater = (Button) dialog.findViewById(R.id.button_later);
		buttonLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// "Never" stores the flag without opening mail or the store.
		Button buttonNever = (Button) dialog.findViewById(R.id.button_never);
		buttonNever.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Opens a mailto view whose subject is the app name followed by the package name in
	 * parentheses; without a mail app, nothing happens.
	 */
	public static void sendEmail(Context context) {

		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		String subject = context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")";

		Uri data = Uri.parse("mailto:feedback@mail.example?subject=" + subject + "&body=");

		emailIntent.setData(data);
		try {
			context.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			// no mail app on this device
		}
	}
}
