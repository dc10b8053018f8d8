/*
 * Turns a list of labels into plain text cells. A null list counts as zero cells, and each cell is
 * built in code rather than inflated from a layout.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One tab cell per label for NavView. NavView sets the click listener and layout params of each
 * cell itself, so a new view is made on every call.
 */
public class NavBaseAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * May be null, which getCount reports as zero; getItem and getView do not check for null.
	 */
	private List<String> mLabels;

	public NavBaseAdapter(Context context, List<String> labels) {
		this.mContext = context;
		this.mLabels = labels;
	}

	@Override
	public int getCount() {
		return mLabels == null ? 0 : mLabels.size();
	}

	@Override
	public Object getItem(int position) {
		return mLabels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tab = new TextView(mContext);
		// String.valueOf turns a null label into the text "null" rather than throwing.
		tab.setText(String.valueOf(mLabels.get(position)));
		tab.setGravity(Gravity.CENTER);
		tab.setTextColor(Color.BLACK);
		// The size is in scaled pixels, the unit TextView.setTextSize(float) uses.
		tab.setTextSize(16);
		tab.setSingleLine(true);
		return tab;
	}
}
