/*
 * One list row per launchable app. It holds a launcher intent for the app's component, plus a
 * label, subtext, icons and package name that the caller fills in, and it builds or recycles its
 * row view. The lock icon comes from whether packageName is in Constants.lockedPackages, so that
 * set must be loaded before rows are drawn.
 */
package com.bridera.applock.pattern.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridera.applock.pattern.CustomListViewAdapter;
import com.bridera.applock.pattern.R;

public class LaunchableAppInfo implements Item {

	public Intent intent;

	public CharSequence label;

	public CharSequence subtext;

	public Drawable icon;

	public Drawable lockIcon;

	public String packageName;

	/**
	 * The intent uses ACTION_MAIN and CATEGORY_LAUNCHER, so it starts the component the way a
	 * launcher does; packageName is not set here.
	 */
	public LaunchableAppInfo(ComponentName appName) {
		this.intent = new Intent(Intent.ACTION_MAIN);
		this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.intent.setComponent(appName);
	}
	
	@Override
	public String toString() {
		return "LaunchableAppInfo{" +
				"intent=" + intent +
				", label=" + label +
				", subtext=" + subtext +
				", icon=" + icon +
				", lockIcon=" + lockIcon +
				", packageName=" + packageName +
				'}';
	}

	/**
	 * Cached in the row's tag, so a recycled row skips findViewById.
	 */
	static class RecordHolder {
		TextView txtTitle;
		ImageView imageItem;
		ImageView lockImage;
		TextView subtext;
	}

	@Override
	public int getViewType() {

		// Every app row reports the same enum ordinal, so all of them share one recycled view
		// type.
		return CustomListViewAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResourceId) {
		View row = convertView;
		RecordHolder holder = null;
		if (row == null) {
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new RecordHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.item_text);
			holder.subtext = (TextView) row.findViewById(R.id.item_subtext);
			holder.imageItem = (ImageView) row.findViewById(R.id.item_image);
			holder.lockImage = (ImageView) row.findViewById(R.id.lock_image);
			row.setTag(holder);
		} else {
			// A recycled row must come from the same layout and carry this holder in its tag.
			holder = (RecordHolder) row.getTag();
		}
        holder.txtTitle.setText(label);
		holder.txtTitle.setTextColor(Color.WHITE);
		holder.txtTitle.setTypeface(Typeface.SERIF);
		holder.imageItem.setImageDrawable(icon);
		holder.lockImage.setImageDrawable(lockIcon);
		holder.subtext.setText(subtext);
		holder.subtext.setTextColor(Color.WHITE);
		holder.subtext.setTypeface(Typeface.SERIF);
		// If packageName is null, it is not found in the set, so the unlocked icon is shown.
		if (Constants.lockedPackages.contains(packageName)) {
			holder.lockImage.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.locked));
		} else {
			holder.lockImage.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.unlocked));
		}

		return row;
	}

}
