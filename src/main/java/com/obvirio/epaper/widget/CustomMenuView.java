/*
 * Popup window filled from the custom_menu layout, as wide as the screen and as tall as its
 * content. One click listener from the caller gets the clicks of all five buttons, so the caller
 * tells them apart by view id. setMenuEvent toggles the popup, and the key listener on the content
 * closes it from inside.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvirio.epaper.R;

/**
 * The reader's menu: a bottom popup with the buttons font, forward, bookmark, help and
 * brightness. The menu key closes it.
 */
public class CustomMenuView extends PopupWindow {

	private View mMenuView;
	private View mParent;

	public CustomMenuView(Context context, View parent, View.OnClickListener clickListener) {
		super(context);
		mParent = parent;

		LayoutInflater inflater = LayoutInflater.from(context);
		mMenuView = inflater.inflate(R.layout.custom_menu, null);
		// Focusable in touch mode so the content view can hold focus and get the key events that
		// the listener below checks.
		mMenuView.setFocusableInTouchMode(true);
		mMenuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		int[] buttons = new int[] { R.id.btn_font, R.id.btn_forward, R.id.btn_bookmark, R.id.btn_help,
				R.id.btn_brightness };
		for (int i = 0; i < buttons.length; i++) {
			mMenuView.findViewById(buttons[i]).setOnClickListener(clickListener);
		}

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		Resources resources = context.getResources();
		setBackgroundDrawable(resources.getDrawable(R.drawable.bk_usual));
		// A focusable popup takes key input from the activity window, so the menu key reaches
		// mMenuView's listener while the menu is showing.
		setFocusable(true);
		setAnimationStyle(R.style.MenuAnimationFade1);
		update();
	}

	/**
	 * Shows the menu at the bottom, or closes it when it is showing.
	 */
	public void setMenuEvent() {
		if (isShowing()) {
			dismiss();
		} else {
			// Gravity.BOTTOM with zero offsets pins the popup to the bottom edge of the window
			// that holds mParent.
			showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
		}
	}
}
