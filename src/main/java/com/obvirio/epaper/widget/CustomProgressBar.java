/*
 * Horizontal ProgressBar on a 0 to 100 scale that starts in the downloading colour;
 * setCustomProgressStyle recolours the progress tint by state.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 下载进度条: a horizontal bar whose colour tells the state (1 downloading, 2 paused, 3 error).
 */
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context) {
		this(context, null);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
		setCustomProgressStyle(1);
	}

	public void setCustomProgressStyle(int style) {
		// Any style other than 2 or 3, including 1, gives the blue; for example, 2 gives gray.
		int color = style == 2 ? Color.GRAY : style == 3 ? Color.RED : Color.rgb(0x33, 0x99, 0xff);
		setProgressTintList(ColorStateList.valueOf(color));
	}
}
