/*
 * Row contract for a list adapter: a view-type index and a row builder given a layout id.
 */
package com.bridera.applock.pattern.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface Item {

	public int getViewType();

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResourceId);

}
