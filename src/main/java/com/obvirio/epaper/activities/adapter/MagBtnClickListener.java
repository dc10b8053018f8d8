/*
 * Click handler for a grid cell's buy button that passes the view and the cell's position to the
 * adapter's button listener, read at click time, or logs a warning when none is set.
 */
package com.obvirio.epaper.activities.adapter;

import android.view.View;

import com.obvirio.epaper.log.Log;

class MagBtnClickListener implements View.OnClickListener {
	final MagGridAdapter adapter;
	int position = 0;

	public MagBtnClickListener(MagGridAdapter magGridAdapter, int position) {
		this.adapter = magGridAdapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		if (adapter.mOnMagBtnClickListener != null) {
			adapter.mOnMagBtnClickListener.OnClick(view, position);
		} else
			Log.w("Mag grid btn on click listener is null.");
	}

}
