/*
 * Click handler for a grid cell's cover image that passes the view and the cell's position to the
 * adapter's shelf item listener, read at click time, or logs a warning when none is set.
 */
package com.obvirio.epaper.activities.adapter;

import android.view.View;

import com.obvirio.epaper.log.Log;

class MagItemOnClickListener implements View.OnClickListener {
	final MagGridAdapter adapter;
	int position = 0;

	public MagItemOnClickListener(MagGridAdapter magGridAdapter, int position) {
		this.adapter = magGridAdapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		if (adapter.mOnShelfItemClickListener != null) {
			adapter.mOnShelfItemClickListener.onItemClick(view, position);
		} else
			Log.w("Mag grid item on click listener is null.");
	}

}
