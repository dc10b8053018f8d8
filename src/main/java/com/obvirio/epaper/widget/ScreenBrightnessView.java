/*
 * ScreenBrightnessView is a full-width popup shown at the bottom of a parent view. It holds a seek
 * bar whose changes go to the listener passed in. The menu key closes it while it is showing.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obvirio.epaper.R;

public class ScreenBrightnessView extends PopupWindow {

	private View mBrightnessView;
	private View mParent;

	public ScreenBrightnessView(Context context,
			View parent,
			 SeekBar.OnSeekBarChangeListener changeListener) {
		super(context);
		mParent = parent;

		LayoutInflater inflater = LayoutInflater.from(context);
		// 使用布局文件作为菜单布局
		mBrightnessView = inflater.inflate(R.layout.brightness_view, null);

		// 设置接收焦点
		mBrightnessView.setFocusableInTouchMode(true);

		// 处理menu键的监听
		mBrightnessView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					return true;
				}

				return false;
			}
		});

		// ++++POPUP Listener:
		if (changeListener != null) {
			((SeekBar) mBrightnessView
					.findViewById(R.id.custom_menu_seekbar))
					.setOnSeekBarChangeListener(changeListener);
		}

		setContentView(mBrightnessView);

		// the popup spans the full width
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		// 定义高度
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		Resources resources = context.getResources();
		Drawable btnDrawable = resources
				.getDrawable(R.drawable.bk_usual);
		setBackgroundDrawable(btnDrawable);

		// Making the popup focusable lets its content take key events while shown.
		setFocusable(true);

		// 设置动画效果
		setAnimationStyle(R.style.MenuAnimationFade1);

		// 更新+ Refresh...
		update();

	}

	public void showBrightnessSettingView() {

		if (this != null) {
			if (!this.isShowing()) {
				// The popup is only shown when it is not already showing, so repeated calls do
				// nothing while it is open.
				this.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
			}
		}
	}
}
