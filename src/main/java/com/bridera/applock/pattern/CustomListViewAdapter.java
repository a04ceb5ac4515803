package com.bridera.applock.pattern;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bridera.applock.pattern.util.Constants;
import com.bridera.applock.pattern.util.Item;
import com.bridera.applock.pattern.util.LaunchableAppInfo;

import java.util.ArrayList;

/**
 * The app list's adapter: each row draws itself through Item.getView, and a tap on a row locks or
 * unlocks its package.
 */
public class CustomListViewAdapter extends ArrayAdapter<Item> {

	/** The view types; an item's type is its ordinal. */
	public enum RowType {
		LIST_ITEM
	}

	private final LayoutInflater inflater;
	private final int layoutResourceId;

	public CustomListViewAdapter(Context context, int layoutResourceId, ArrayList<Item> items) {
		super(context, layoutResourceId, items);
		this.inflater = LayoutInflater.from(context);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(inflater, convertView, parent, layoutResourceId);
	}

	/**
	 * Locks the row's package, or unlocks it when it is locked. The set is saved when the list is
	 * left (Constants.commitChanges).
	 */
	public void processLockedPackages(int position) {
		String packageName = ((LaunchableAppInfo) getItem(position)).packageName;
		if (!Constants.lockedPackages.remove(packageName)) {
			Constants.lockedPackages.add(packageName);
		}
		notifyDataSetChanged();
	}
}
