/*
 * Turns a drawn pattern, as a list of LockPatternView cells, into a char array and back, each with
 * a Context.
 */
package com.bridera.applock.pattern.util;

import android.content.Context;

import com.bridera.applock.pattern.widget.LockPatternView;

import java.util.List;

public interface IEncrypter {

	public char[] encrypt(Context context, List<LockPatternView.Cell> pattern);
	public List<LockPatternView.Cell> decrypt(Context context, char []string);
}
