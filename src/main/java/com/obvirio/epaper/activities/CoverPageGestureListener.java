/*
 * Handles flings on the cover page. A mostly horizontal right-to-left swipe loads the content
 * table's BlockInfo from the activity's parser and renders it. mXebParser must be set before such
 * a swipe arrives.
 */
package com.obvirio.epaper.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.a.a.a.BlockInfo;

class CoverPageGestureListener extends GestureDetector.SimpleOnGestureListener {
	final XebPaperReaderActivity mActivity;

	CoverPageGestureListener(XebPaperReaderActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final int FLING_MIN_DISTANCE = 120;
		final int FLING_MIN_VELOCITY = 150;
		final int FLING_MIN_VERTICAL_DISTANCE = 250;

		// More than 250 px of vertical travel is not treated as a horizontal swipe.
		if (Math.abs(e1.getY() - e2.getY()) > FLING_MIN_VERTICAL_DISTANCE) {
			return false;
		}
		// A right-to-left swipe needs the start X to be more than 120 px past the end X at over
		// 150 px/s. For example, 400 to 250 is 150 px and opens the content table.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			BlockInfo blockInfo = mActivity.mXebParser.loadContentTableBlockInfo();
			mActivity.renderBlock(blockInfo);
			return true;
		}
		// Left-to-right or slow swipes reach here; SimpleOnGestureListener returns false, so the
		// event stays unconsumed.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
