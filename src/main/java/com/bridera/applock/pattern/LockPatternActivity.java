package com.bridera.applock.pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.Settings;
import com.bridera.applock.pattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

/**
 * The pattern lock screen. ACTION_CREATE_PATTERN asks for a new pattern twice and returns it in
 * EXTRA_PATTERN; ACTION_COMPARE_PATTERN asks for the pattern and returns RESULT_OK when it is
 * right. Back returns RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {

	public static final String ACTION_CREATE_PATTERN = "com.bridera.applock.pattern.CREATE_PATTERN";
	public static final String ACTION_COMPARE_PATTERN = "com.bridera.applock.pattern.COMPARE_PATTERN";
	public static final String EXTRA_PATTERN = "com.bridera.applock.pattern.PATTERN";

	private static final int MIN_PATTERN_SIZE = 4;

	/** Result code for too many wrong patterns with the alarm off; MainActivity closes on it. */
	static final int RESULT_TOO_MANY_WRONG = 2;

	private RelativeLayout rootLayout;
	private TextView message;
	private LockPatternView lockPatternView;
	private Vibrator vibrator;
	/** On the create screen, the first drawing that waits to be confirmed. */
	private char[] firstPattern;
	private int wrongPatternCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_pattern);
		rootLayout = (RelativeLayout) findViewById(R.id.lock_pattern_root);
		message = (TextView) findViewById(R.id.message);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		message.setText(isCreating() ? R.string.msg_draw_new_pattern : R.string.msg_draw_pattern);
	}

	private boolean isCreating() {
		return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
	}

	/** The plain char[] form of a pattern: one digit '1' to '9' per dot, row by row. */
	private static char[] toChars(List<LockPatternView.Cell> pattern) {
		char[] chars = new char[pattern.size()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ('1' + pattern.get(i).row * 3 + pattern.get(i).column);
		}
		return chars;
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		if (Constants.isVibrate && vibrator != null) {
			vibrator.vibrate(30);
		}
		if (Constants.isSound) {
			lockPatternView.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		if (isCreating()) {
			createPattern(toChars(pattern));
		} else {
			comparePattern(toChars(pattern));
		}
	}

	private void createPattern(char[] pattern) {
		if (firstPattern == null) {
			if (pattern.length < MIN_PATTERN_SIZE) {
				message.setText(R.string.msg_pattern_too_short);
				lockPatternView.showWrongPattern();
			} else {
				firstPattern = pattern;
				message.setText(R.string.msg_redraw_pattern);
				lockPatternView.clearPattern();
			}
		} else if (Arrays.equals(firstPattern, pattern)) {
			if (Settings.Security.isAutoSavePattern(this)) {
				Settings.Security.setPattern(this, pattern);
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
			finish();
		} else {
			firstPattern = null;
			message.setText(R.string.msg_patterns_differ);
			lockPatternView.showWrongPattern();
		}
	}

	private void comparePattern(char[] pattern) {
		// The saved pattern is the newest one, also after a process restart; the extra is used
		// only when none is saved.
		char[] rightPattern = Settings.Security.getPattern(this);
		if (rightPattern == null) {
			rightPattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
		}
		if (Arrays.equals(rightPattern, pattern)) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		message.setText(R.string.msg_wrong_pattern);
		lockPatternView.showWrongPattern();
		wrongPatternCount++;
		if (wrongPatternCount >= Integer.parseInt(Constants.alarmCount)) {
			wrongPatternCount = 0;
			if (Constants.isAlarm) {
				Constants.soundAlarm = new SoundAlarm(this, rootLayout);
				Constants.soundAlarm.setAlarm();
			} else {
				setResult(RESULT_TOO_MANY_WRONG);
				finish();
			}
		}
	}
}
