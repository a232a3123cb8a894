/*
 * Feeds a list view one row per name, filling each row's icon, name and description from the same
 * index of three arrays that it keeps by reference.
 */
package com.galderex.utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.R;

/**
 * Rows of icon, name and description from three parallel arrays, in the main menu's row layout.
 */
public class MyAdapter extends BaseAdapter {

	Activity	context;
	int[]		icons;
	String[]	names;
	String[]	descriptions;

	public MyAdapter(Activity context, int[] icons, String[] names, String[] descriptions) {
		this.context		=	context;
		this.icons			=	icons;
		this.names			=	names;
		this.descriptions	=	descriptions;
	}

	@Override
	public int getCount() {
		// The names array sets the row count, so icons and descriptions need at least as many
		// entries or getView throws.
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is refilled, and only a null one is inflated; attachToRoot is false
		// because the list adds the row itself.
		if (rowView == null)
			rowView = context.getLayoutInflater().inflate(R.layout.menu_row, parent, false);
		((ImageView) rowView.findViewById(R.id.rowIcon)).setImageResource(icons[position]);
		((TextView) rowView.findViewById(R.id.rowLineFirst)).setText(names[position]);
		((TextView) rowView.findViewById(R.id.rowLineSecond)).setText(descriptions[position]);
		return rowView;
	}
}
