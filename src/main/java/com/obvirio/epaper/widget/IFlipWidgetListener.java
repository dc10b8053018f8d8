package com.obvirio.epaper.widget;

/**
 * Events of a FlipPageWidget.
 */
public interface IFlipWidgetListener {

	/**
	 * A horizontal drag toward an allowed page began.
	 */
	void onFlipStarted();

	/**
	 * The new current page is set.
	 */
	void onFlipCompleted();

	/**
	 * A swipe toward the previous page was refused.
	 */
	void onNotFlipPre();

	/**
	 * A swipe toward the next page was refused.
	 */
	void onNotFlipNext();
}
