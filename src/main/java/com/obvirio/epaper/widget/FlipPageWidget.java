/*
 * Stacks every child full-size at the same spot and shows only the current one, so a flip slides
 * the current child and one neighbour sideways with translationX and does not scroll. A gesture
 * runs through onInterceptTouchEvent or onTouchEvent into startDrag, which fixes the direction
 * once and, if allowed, records the target in mNextScreen and the flip flags. drag moves the two
 * pages, and endDrag either makes the target current or snaps back, clearing that state either
 * way. Listeners hear each stage, and updateChildren resets translation and visibility after every
 * change of the current page.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages that a horizontal swipe turns, one child per page and one shown at a time.
 * 
 * With the unprefixed XML attribute loop="true" (the article pager, three children) the children
 * are a ring: previous, current and next; a flip makes a neighbour current, and the far page
 * becomes the new neighbour. Flipping is allowed or forbidden per direction by
 * startFlipPage/stopFlipPage, and a swipe toward a forbidden direction is reported by onNotFlipPre
 * or onNotFlipNext. Otherwise (the category pager) the children are a line, and a swipe flips
 * wherever a neighbour exists.
 */
public class FlipPageWidget extends ViewGroup {

	/**
	 * Directions for startFlipPage/stopFlipPage.
	 */
	private static final int FLIP_PRE = 1;
	private static final int FLIP_NEXT = 2;

	/**
	 * Raw list of IFlipWidgetListener, called in the order added; addListener keeps out null and
	 * duplicates.
	 */
	private List mListeners = new ArrayList();
	private boolean mLoop;
	/**
	 * Child index of the shown page; after updateChildren every other child is INVISIBLE.
	 */
	private int mCurScreen = 0;
	/**
	 * -1 except between the start of a drag toward an allowed page and the end of that drag.
	 */
	private int mNextScreen = -1;
	/**
	 * Permissions per direction, set by startFlipPage and stopFlipPage; both start allowed, and
	 * reSet leaves them alone.
	 */
	private boolean mPreEnabled = true;
	private boolean mNextEnabled = true;
	/**
	 * Set only while a drag toward an allowed neighbour is under way, and at most one of the two
	 * is true.
	 */
	private boolean mFlipPre = false;
	private boolean mFlipNext = false;

	/**
	 * Platform values in pixels: the slop a move must exceed to count as a drag, and the minimum
	 * fling speed in pixels per second.
	 */
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private boolean mDragging = false;
	/**
	 * Direction fixed when the drag starts; endDrag compares the release direction against it.
	 */
	private int mDragDirection;

	public FlipPageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read with a null namespace, so only an unprefixed loop attribute counts; attrs must not
		// be null here.
		mLoop = attrs.getAttributeBooleanValue(null, "loop", false);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children inflated from XML exist only at this point, so the first page is chosen here.
		reSet();
	}

	public void addListener(IFlipWidgetListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public View getCurrentView() {
		return getChildAt(mCurScreen);
	}

	public View getPreView() {
		int index = neighbour(FLIP_PRE);
		// null when there is no neighbour: at either end of a line, or with fewer than two
		// children in a ring.
		return index < 0 ? null : getChildAt(index);
	}

	public View getNextView() {
		int index = neighbour(FLIP_NEXT);
		return index < 0 ? null : getChildAt(index);
	}

	/**
	 * Makes the first page current; in a ring, the middle one.
	 */
	public void reSet() {
		mCurScreen = mLoop && getChildCount() >= 3 ? 1 : 0;
		mNextScreen = -1;
		mFlipPre = false;
		mFlipNext = false;
		updateChildren();
	}

	public void startFlipPage(int direction) {
		// Values other than 1 and 2 are ignored, here and in stopFlipPage.
		if (direction == FLIP_PRE) {
			mPreEnabled = true;
		} else if (direction == FLIP_NEXT) {
			mNextEnabled = true;
		}
	}

	public void stopFlipPage(int direction) {
		if (direction == FLIP_PRE) {
			mPreEnabled = false;
		} else if (direction == FLIP_NEXT) {
			mNextEnabled = false;
		}
	}

	/**
	 * True while a flip to the previous page is under way.
	 */
	public boolean isFlipPre() {
		return mFlipPre;
	}

	public boolean isFlipNext() {
		return mFlipNext;
	}

	/**
	 * The index of the page a flip under way leads to, else -1.
	 */
	public int getNextScreen() {
		return mNextScreen;
	}

	/**
	 * Shows the child whose tag equals the given one.
	 */
	public void snapToScreenByTag(String tag) {
		// The first child whose tag matches wins; a null tag or no match leaves the current page
		// unchanged.
		for (int i = 0; i < getChildCount(); i++) {
			if (tag != null && tag.equals(getChildAt(i).getTag())) {
				mCurScreen = i;
				updateChildren();
				return;
			}
		}
	}

	private int neighbour(int direction) {
		int count = getChildCount();
		if (mLoop) {
			// A single child would be its own neighbour, so a ring needs at least two.
			if (count < 2) {
				return -1;
			}
			// Ring of 3 with mCurScreen 0: the previous page is (0+3-1)%3 = 2 and the next is
			// (0+1)%3 = 1; count is added before subtracting so the result is never negative.
			return direction == FLIP_PRE ? (mCurScreen + count - 1) % count : (mCurScreen + 1) % count;
		}
		int index = direction == FLIP_PRE ? mCurScreen - 1 : mCurScreen + 1;
		// In a line of 3 children at index 2, next would be 3, which is out of range, so it gives
		// -1.
		return index >= 0 && index < count ? index : -1;
	}

	private boolean canFlip(int direction) {
		// A direction needs both an existing neighbour and its permission flag.
		if (neighbour(direction) < 0) {
			return false;
		}
		return direction == FLIP_PRE ? mPreEnabled : mNextEnabled;
	}

	private void updateChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Translation is cleared so that a page left mid-slide is drawn in place the next time
			// it shows.
			child.setTranslationX(0);
			// INVISIBLE rather than GONE keeps every child measured and laid out, so a neighbour
			// can be shown at once when a drag starts.
			child.setVisibility(i == mCurScreen ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Children added from code are hidden at once unless they are current.
		updateChildren();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without layout params fill the widget.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Every child gets exactly the widget's size, whatever its own params ask, and onLayout
		// places all of them at the same origin.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * Returns true once a move turns into a horizontal drag, which takes the rest of the gesture
	 * from the child; taps and mostly vertical moves stay with the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			track(ev, true);
			break;
		case MotionEvent.ACTION_MOVE:
			track(ev, false);
			if (!mDragging) {
				startDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	/**
	 * Always returns true, even for a down that no child took, so the widget keeps getting the
	 * moves of that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			track(ev, true);
			return true;
		case MotionEvent.ACTION_MOVE:
			track(ev, false);
			if (!mDragging) {
				startDrag(ev);
			}
			if (mDragging) {
				// The offset is measured from the down point; for example, a finger moving from x
				// 300 to 180 gives -120.
				drag(ev.getX() - mDownX);
			}
			return true;
		case MotionEvent.ACTION_UP:
			track(ev, false);
			if (mDragging) {
				// Units of 1000 give pixels per second, the same unit as mMinFlingVelocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				endDrag(ev.getX() - mDownX, mVelocityTracker.getXVelocity());
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancel passes zero offset and zero speed, which endDrag never treats as far,
				// so the pages snap back.
				endDrag(0, 0);
			}
			mDragging = false;
			return true;
		}
		return true;
	}

	/**
	 * One tracker is obtained lazily and reused for every gesture; on a down, restart clears the
	 * old samples.
	 */
	private void track(MotionEvent ev, boolean restart) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else if (restart) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * A move past the touch slop that is more horizontal than vertical starts a drag.
	 */
	private void startDrag(MotionEvent ev) {
		// Example with a slop of 16: dx -20 and dy 5 start a drag toward the next page, but dx -20
		// and dy 25 do not, because that move is mostly vertical.
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return;
		}
		mDragging = true;
		if (getParent() != null) {
			// Keeps ancestors, such as a scrolling container, from taking the gesture once this
			// widget owns it.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// A swipe to the left (negative dx) asks for the next page, and a swipe to the right for
		// the previous one.
		mDragDirection = dx < 0 ? FLIP_NEXT : FLIP_PRE;
		// When the direction is not allowed, mDragging is still true, so the gesture is consumed
		// but no flip flag is set; endDrag uses that to report a refusal.
		if (canFlip(mDragDirection)) {
			mFlipPre = mDragDirection == FLIP_PRE;
			mFlipNext = mDragDirection == FLIP_NEXT;
			mNextScreen = neighbour(mDragDirection);
			// The neighbour must be visible before drag moves it in from the side.
			getChildAt(mNextScreen).setVisibility(View.VISIBLE);
			for (int i = 0; i < mListeners.size(); i++) {
				((IFlipWidgetListener) mListeners.get(i)).onFlipStarted();
			}
		}
	}

	private void drag(float dx) {
		if (!mFlipPre && !mFlipNext) {
			return;
		}
		// Clamps the offset so the page can't move against the chosen direction; for example, a
		// next flip with dx +30 stays at 0.
		dx = mFlipNext ? Math.min(dx, 0) : Math.max(dx, 0);
		getChildAt(mCurScreen).setTranslationX(dx);
		// The neighbour sits one width away on the far side: for a next flip on a widget 480 px
		// wide with dx -120, the current page is at -120 and the next at 360.
		getChildAt(mNextScreen).setTranslationX(mFlipNext ? dx + getWidth() : dx - getWidth());
	}

	/**
	 * Completes the flip when the swipe went far or fast enough in its first direction, else the
	 * pages snap back.
	 */
	private void endDrag(float dx, float velocityX) {
		// The release direction comes from the final offset; dx 0 counts as previous, but far is
		// then false.
		int direction = dx < 0 ? FLIP_NEXT : FLIP_PRE;
		// On a widget 480 px wide, a 130 px swipe passes 480/4 = 120 and completes, while a 60 px
		// swipe completes only if faster than four times the minimum fling speed. A swipe that
		// ends on the other side of its start never completes.
		boolean far = dx != 0
				&& (Math.abs(dx) > getWidth() / 4 || Math.abs(velocityX) > mMinFlingVelocity * 4)
				&& direction == mDragDirection;
		// The flip state is read and then cleared before any listener runs, so a listener calling
		// isFlipPre or getNextScreen sees no flip under way.
		boolean flipping = mFlipPre || mFlipNext;
		int target = mNextScreen;
		mFlipPre = false;
		mFlipNext = false;
		mNextScreen = -1;
		if (flipping && far) {
			mCurScreen = target;
			updateChildren();
			for (int i = 0; i < mListeners.size(); i++) {
				((IFlipWidgetListener) mListeners.get(i)).onFlipCompleted();
			}
			return;
		}
		// Snapping back: the neighbour is hidden again and both translations go back to zero.
		updateChildren();
		// A refusal is reported only when no flip was under way, the swipe was far or fast enough
		// and a page exists that way. So a forbidden direction is reported, but the end of a line
		// is not.
		if (!flipping && far && neighbour(direction) >= 0) {
			for (int i = 0; i < mListeners.size(); i++) {
				if (direction == FLIP_PRE) {
					((IFlipWidgetListener) mListeners.get(i)).onNotFlipPre();
				} else {
					((IFlipWidgetListener) mListeners.get(i)).onNotFlipNext();
				}
			}
		}
	}
}
