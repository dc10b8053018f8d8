/*
 * Tracks each touch gesture through four states: normal, pull (stretched below the threshold),
 * release (stretched past it) and refreshing. Tracking starts only while the first row is visible,
 * and the vertical distance grows the header's top padding at half rate. On lift, the state
 * decides whether onRefresh runs or the header resets. While refreshing, touches skip this logic
 * until onRefreshComplete, and every event still goes on to ListView scrolling.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.R;

/**
 * A ListView with one header row on top. Pulling the header down past a threshold and releasing
 * it shows the refreshing state and calls OnRefreshListener.onRefresh(); onRefreshComplete()
 * puts the header back. Callers rely on the header being position 0.
 */
public class PullToRefreshListView extends ListView {

	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private TextView mHeaderView;
	private int mHeaderPadding;
	private int mThreshold;
	private int mState = STATE_NORMAL;
	/**
	 * The y where the pull began, or -1 when no pull is being tracked.
	 */
	private float mStartY = -1;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Both sizes are dp turned into pixels; on a density-2 screen the padding is 20 px and the
		// threshold 120 px.
		mHeaderPadding = (int) (10 * density);
		mThreshold = (int) (60 * density);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(0, mHeaderPadding, 0, mHeaderPadding);
		mHeaderView.setText(R.string.pull_to_refresh_pull_label);
		// Added as a non-selectable header with no data object, so it takes the list position
		// before any adapter row.
		addHeaderView(mHeaderView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/** Ends the refreshing state and restores the header. */
	public void onRefreshComplete() {
		mState = STATE_NORMAL;
		mStartY = -1;
		mHeaderView.setPadding(0, mHeaderPadding, 0, mHeaderPadding);
		mHeaderView.setText(R.string.pull_to_refresh_pull_label);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that started with the list scrolled down begins tracking once the
				// first row comes into view.
				if (mStartY < 0 && getFirstVisiblePosition() == 0) {
					mStartY = ev.getY();
				}
				if (mStartY >= 0) {
					int pull = (int) (ev.getY() - mStartY);
					if (pull > 0) {
						// Half-rate stretch: with a 120 px threshold, a pull of 150 px adds 75 px
						// of padding and reaches the release state, because the threshold is
						// compared with the finger distance.
						mHeaderView.setPadding(0, mHeaderPadding + pull / 2, 0, mHeaderPadding);
						mState = pull > mThreshold ? STATE_RELEASE : STATE_PULL;
						mHeaderView.setText(mState == STATE_RELEASE ? R.string.pull_to_refresh_release_label
								: R.string.pull_to_refresh_pull_label);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == STATE_RELEASE) {
					mState = STATE_REFRESHING;
					mHeaderView.setPadding(0, mHeaderPadding, 0, mHeaderPadding);
					mHeaderView.setText(R.string.pull_to_refresh_refreshing_label);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else if (mState == STATE_PULL) {
					// Let go before the threshold: the header is restored and no refresh runs.
					onRefreshComplete();
				}
				mStartY = -1;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
