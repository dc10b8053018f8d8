/*
 * Callback for a tapped grid cell, with its view and its position in the adapter.
 */
package com.obvirio.epaper.core;

import android.view.View;

/**
 * Click on a cell of a magazine issue grid.
 */
public interface OnShelfItemClickListener {
	public void onItemClick(View view, int position);
}
