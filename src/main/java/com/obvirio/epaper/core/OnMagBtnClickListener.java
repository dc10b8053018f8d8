/*
 * Callback for a magazine issue cell's button, with the clicked view and the cell's position.
 */
package com.obvirio.epaper.core;

import android.view.View;

/**
 * Click on the buy/download button of a magazine issue cell.
 */
public interface OnMagBtnClickListener {
	public void OnClick(View view, int position);
}
