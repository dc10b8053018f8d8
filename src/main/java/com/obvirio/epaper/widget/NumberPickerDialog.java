package com.obvirio.epaper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.obvirio.epaper.R;

/**
 * OK reports the picked number through OnNumberSetListener. Cancel only dismisses.
 */
public class NumberPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener {
	private static final String NUMBER = "number";
	private final OnNumberSetListener mCallback;
	private final NonWrapNumberPicker mNumberPicker;

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param theme
	 *            the theme to apply to this dialog
	 * @param callBack
	 *            How the parent is notified that the number is set.
	 * @param number
	 *            The initial number, clamped to the range.
	 * @param minNumber
	 *            The lowest selectable number.
	 * @param maxNumber
	 *            The highest selectable number.
	 * @param titleId
	 *            The title resource.
	 */
	public NumberPickerDialog(Context context, int theme, OnNumberSetListener callBack, int number,int minNumber,int maxNumber,int titleId) {
		super(context, theme);
		mCallback = callBack;
		setTitle(titleId);
		setButton(context.getText(R.string.action_ok), this);
		// The null listener means Cancel just closes the dialog and never calls the callback.
		setButton2(context.getText(R.string.action_cancel), (OnClickListener)null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.number_picker_dialog, null);
		setView(view);
		mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.numberpicker);

		// Clamped before setCurrent so the picker starts inside its range. Min is checked first,
		// so if min exceeds max, the result is max.
		if(number < minNumber){
			number = minNumber;
		}
		if(number > maxNumber){
			number = maxNumber;
		}
		// Range must be set before setCurrent so the current value is judged against the new
		// bounds.
		mNumberPicker.setRange(minNumber, maxNumber);
		
		mNumberPicker.setCurrent(number);
		
		mNumberPicker.setSpeed(150L);

	}

	public NumberPickerDialog(Context context, OnNumberSetListener callBack, int number,int minNumber,int maxNumber,int titleId) {
		super(context);
		mCallback = callBack;
		setTitle(titleId);
		setButton(context.getText(R.string.action_ok), this);
		setButton2(context.getText(R.string.action_cancel), (OnClickListener)null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.number_picker_dialog, null);
		setView(view);
		mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.numberpicker);

		if(number < minNumber){
			number = minNumber;
		}
		if(number > maxNumber){
			number = maxNumber;
		}
		mNumberPicker.setRange(minNumber, maxNumber);
		
		mNumberPicker.setCurrent(number);
		
		mNumberPicker.setSpeed(150L);

	}
	
	/**
	 * Registered only for the OK button. With a null callback, the pick is dropped.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {
			// Focus is cleared before reading so the value comes from the picker after it leaves
			// focus.
			mNumberPicker.clearFocus();
			mCallback.onNumberSet(mNumberPicker.getCurrent());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the number stored under NUMBER by onSaveInstanceState.
		int number = savedInstanceState.getInt(NUMBER);
		mNumberPicker.setCurrent(number);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(NUMBER, mNumberPicker.getCurrent());
		return state;
	}

	/**
	 * The callback interface used to indicate the user is done filling in the
	 * number (they clicked on the 'OK' button).
	 */
	public interface OnNumberSetListener{
		/**
		 * @param number
		 *            The number that was set.
		 */
		void onNumberSet(int number);
	}

	/**
	 * A NumberPicker that clamps to its range instead of wrapping around.
	 */
	public static class NonWrapNumberPicker extends NumberPicker {

		public NonWrapNumberPicker(Context context) {
			this(context, null);
		}

		public NonWrapNumberPicker(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public NonWrapNumberPicker(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs);
		}

		/**
		 * Clamps instead of wrapping. With a range of 1–10, 11 becomes 10 and 0 becomes 1.
		 */
		@Override
		protected void changeCurrent(int current) {
			if (current > getEndRange()) {
				current = getEndRange();
			} else if (current < getBeginRange()) {
				current = getBeginRange();
			}
			super.changeCurrent(current);
		}

	}

}
