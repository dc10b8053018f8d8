/*
 * Subclass of the platform NumberPicker that maps the setRange, setCurrent and getCurrent calls
 * onto min, max and value, with the selector wheel kept from wrapping.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A number picker over a range, with the calls NumberPickerDialog makes (setRange, setCurrent,
 * getCurrent, setSpeed). Subclasses may override changeCurrent, which every change of the
 * current number goes through.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without wrapping, scrolling stops at the ends of the range and does not go from the end
		// back to the start.
		setWrapSelectorWheel(false);
	}

	/**
	 * The bounds are inclusive; the end is set first so that the start never exceeds it.
	 */
	public void setRange(int start, int end) {
		setMaxValue(end);
		setMinValue(start);
		// Set again after the bounds change, because the platform picker recomputes wrapping when
		// min or max is set.
		setWrapSelectorWheel(false);
	}

	public void setCurrent(int current) {
		changeCurrent(current);
	}

	public int getCurrent() {
		return getValue();
	}

	public int getBeginRange() {
		return getMinValue();
	}

	public int getEndRange() {
		return getMaxValue();
	}

	/**
	 * Sets the repeat interval of a long press on the arrows, in milliseconds.
	 */
	public void setSpeed(long speed) {
		setOnLongPressUpdateInterval(speed);
	}

	protected void changeCurrent(int current) {
		// With wrapping off, setValue clamps a value outside min..max to the nearest bound.
		setValue(current);
	}
}
