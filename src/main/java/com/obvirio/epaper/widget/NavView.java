/*
 * NavView is a horizontal tab strip. An adapter supplies the tab views, and a scrollable row shows
 * at most six of them across the screen width. Each tab has a matching image in a second row, and
 * only the selected tab's image is visible, acting as a moving highlight. setAdapter stores the
 * adapter and start position, then buildViews makes both rows and selects the start tab. Later
 * selections go through updateView, which centres the tab, moves the highlight and reports to the
 * MoveListener.
 */
package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;

public class NavView extends LinearLayout{
	private HorizontalScrollView bar;
	private FrameLayout barFrame;
	private LinearLayout nav_container;
	private LinearLayout slider_container;
	private Drawable mSliderBg;
	private ImageView indicator_left;
	private ImageView indicator_right;
	
	private BaseAdapter mBaseAdapter;
	/**
	 * Holds the width in pixels that cells are sized from; the attribute constructor replaces it
	 * with the display width from ConfigureManager.
	 */
	private int screenWidth = 480;
	private ConfigureManager mConfigureManager;
	/**
	 * mPrePosition is the tab the highlight last settled on, and mCurPosition is the tab now
	 * selected; the slide animation runs from the first to the second.
	 */
	int mPrePosition = 0;
	int mCurPosition = 0;
	/**
	 * The most cells that share the screen width; with more tabs the row scrolls.
	 */
	private final int CELLSIZE = 6;
	private View[] navView;
	private View[] slider;
	private Context mContext;
	
	
	NavView.MoveListener mMoveListener;

	public NavView(Context context){
		super(context);
	}
	public NavView(Context context,AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		mConfigureManager = new ConfigureManager(context);
		screenWidth = mConfigureManager.getWidthPixels();
		initView(attrs);
	}
	
	
	private void buildViews(){
		int cellCount = CELLSIZE;
		if(mBaseAdapter!=null){
			cellCount = mBaseAdapter.getCount();
			navView = new View[cellCount];
			slider = new View[cellCount];
			
			// Old children are removed first, so a second setAdapter call does not append a
			// duplicate row.
			if(slider_container.getChildCount() > 0){
				slider_container.removeAllViews();
			}
			
			if(nav_container.getChildCount() > 0){
				nav_container.removeAllViews();
			}
			
			// Only the width is clamped, and every tab is still built. For example, 10 tabs on a
			// 480 px screen give ten 80 px cells, an 800 px row that scrolls.
			if(cellCount > CELLSIZE){
				cellCount = CELLSIZE;
				bar.setPadding(20,0,20,0);
				
				//set indicator
				indicator_left.setVisibility(View.INVISIBLE);
				indicator_right.setVisibility(View.VISIBLE);
			}
			
			// Tabs and highlight images share one set of layout params, so slider[i] lines up with
			// navView[i]. The animation offsets rely on this.
			LayoutParams cellParams = new LayoutParams(screenWidth/cellCount,LayoutParams.FILL_PARENT);
			cellParams.gravity = Gravity.CENTER;
			for(int i=0; i<navView.length; i++){
				navView[i] = mBaseAdapter.getView(i, null, nav_container);
				navView[i].setOnClickListener(new NavOnClick());
				navView[i].setLayoutParams(cellParams);
				nav_container.addView(navView[i]);
				
				
				slider[i] = new ImageView(mContext);
				slider[i].setLayoutParams(cellParams);
				((ImageView)slider[i]).setScaleType(ImageView.ScaleType.FIT_CENTER);
				if(mSliderBg != null){
					((ImageView)slider[i]).setImageDrawable(mSliderBg);
				}
				slider_container.addView(slider[i]);
				
			}
			
			// Selects the start tab without animation, so mCurPosition must be a valid index for
			// the adapter.
			updateView(navView[mCurPosition],true);
		}
	}
	
	/**
	 * Reads the unprefixed "sliderBg" attribute. Only a positive resource id is used, and it must
	 * be set before buildViews creates the slider images.
	 */
	private void initView(AttributeSet attrs){
		initView();
		int resId = attrs.getAttributeResourceValue(null, "sliderBg", 0);
		if(resId > 0){
			setSliderImage(getResources().getDrawable(resId));
		}
	}
	
	private void moveSliderNav(View v,boolean initPos){
		// An immediate move shows only the selected highlight, disables it and gives it focus. It
		// then sets mPrePosition and reports moveStart.
		if(initPos){
			mPrePosition = mCurPosition;
			for(int i=0; i<slider.length; i++){
				if(i==mCurPosition){
					slider[i].setVisibility(View.VISIBLE);
					slider[i].setEnabled(false);
				}else{
					slider[i].setVisibility(View.INVISIBLE);
					slider[i].setEnabled(true);
				}
			}
			slider[mCurPosition].requestFocus();
			if(mMoveListener!=null){
				mMoveListener.moveStart(v);
			}
		}else{
			// Starts the highlight at the old tab's offset and slides it to zero. For example, old
			// highlight left 0 and new tab left 160 give fromX -160, so it slides 160 px right in
			// 200 ms.
			TranslateAnimation ta = new TranslateAnimation(0-(v.getLeft()-slider[mPrePosition].getLeft()), 0, 0, 0);
			ta.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// mPrePosition is only updated when the animation ends, which then reports
					// moveEnd.
					mPrePosition = mCurPosition;
					if(mMoveListener!=null){
						mMoveListener.moveEnd(v);
					}
				}
			});
			
			ta.setDuration(200);
			slider[mCurPosition].startAnimation(ta);
			for(int i=0; i<slider.length; i++){
				if(i==mCurPosition){
					slider[i].setVisibility(View.VISIBLE);
					slider[i].setEnabled(false);
				}else{
					slider[i].setVisibility(View.INVISIBLE);
					slider[i].setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Returns the child index of v in the tab row, or -1 if v is not one of its children.
	 */
	private int searchView(View v){
		int curPosition = -1;
		for(int i=0; i<nav_container.getChildCount(); i++){
			if(v==nav_container.getChildAt(i)){
				curPosition = i;
				break;
			}
		}
		return curPosition;
	}
	
	private void smoothScrollView(View v,boolean center){
		if(center){
			// Finds how far the tab's centre sits from the middle of this view. For example, a tab
			// spanning 400 to 480, scrollX 0 and a 480 px wide view give 440 - 0 - 240 = 200, so
			// the row scrolls 200 px right. center picks an instant scroll, otherwise a smooth
			// one.
			int dist = (v.getLeft()+v.getRight())/2-bar.getScrollX() - (getLeft()+getRight())/2 + getLeft();
			bar.scrollBy(dist,0);
		}else{
			int dist = (v.getLeft()+v.getRight())/2-bar.getScrollX() - (getLeft()+getRight())/2 + getLeft();
			bar.smoothScrollBy(dist,0);
		}
	}
	
	final void updateView(View v,boolean initPos){
		int curPosition = searchView(v);
		// Reselecting the current tab is forced to an immediate move, so no zero-length animation
		// runs.
		if(curPosition == mCurPosition)
			initPos = true;
		mCurPosition = curPosition;
		
		smoothScrollView(v, initPos);
		moveSliderNav(v, initPos);
	}
	
	/**
	 * Hides the highlight and re-enables the current tab cell; the selected index stays unchanged.
	 */
	public void clearSelfFocus(){
		slider[mCurPosition].setVisibility(View.INVISIBLE);
		navView[mCurPosition].setEnabled(true);
	}
	
	public MoveListener getMoveListener() {
		return mMoveListener;
	}
	public View[] getNavView() {
		return navView;
	}
	public void initView(){
		((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nav_container, this,true);	
		bar = (HorizontalScrollView) findViewById(R.id.nav_scroll);
		barFrame = (FrameLayout) findViewById(R.id.nav_frame);
		slider_container = (LinearLayout) findViewById(R.id.slider_container);
		nav_container = (LinearLayout) findViewById(R.id.nav_container);
		
		//indicator
		indicator_left = (ImageView)findViewById(R.id.indicator_left);
		indicator_right = (ImageView) findViewById(R.id.indicator_right);
	}
	
	/**
	 * Animated move, with the highlight sliding from the previous tab.
	 */
	public void moveNextNav(View v){
		updateView(v,false);
	}
	/**
	 * Immediate move with no slide animation.
	 */
	public void moveToNav(View v){
		updateView(v,true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Clears both rows but keeps the arrays and positions; setAdapter rebuilds them.
	 */
	public void refreshNavView(){
		if(nav_container!=null)
			nav_container.removeAllViews();
		if(slider_container!=null)
			slider_container.removeAllViews();
	}
	
	
	public void setAdapter(BaseAdapter mBaseAdapter,int curPosition){
		this.mBaseAdapter = mBaseAdapter;
		this.mCurPosition = curPosition;
		buildViews();
	}
	
	public void setAdapter(BaseAdapter mBaseAdapter){
		setAdapter(mBaseAdapter,0);
	}
	
	public void setMoveListener(NavView.MoveListener moveListener) {
		mMoveListener = moveListener;
	}
	
	public void setNavView(View[] navView) {
		this.navView = navView;
	}
	
	public void setPaddingBarFrame(int left,int top,int right,int bottom){
		barFrame.setPadding(left, top, right, bottom);
	}
	
	
	public void setSliderBgDown(){
		if(mConfigureManager != null && slider_container != null){
			int height = mConfigureManager.getHeightPixels();
			// The top padding is 2.5% of screen height, so an 800 px high screen gives 20 px, and
			// the highlights sit at the bottom.
			int top = (int)(0.025 * height); 
			slider_container.setPadding(-1, top, -1, -1);
			slider_container.setGravity(Gravity.BOTTOM);
		}
	}
	
	public void setSliderImage(Drawable drawable){
		if(drawable!=null){
			mSliderBg = drawable;
		}
	}
	
	public void updateIndicator(){
		if(mBaseAdapter!=null){
			int tabNum = mBaseAdapter.getCount();
			if(tabNum > CELLSIZE){
				int endIndex = tabNum-1;
				// Applies only when there are more than six tabs. With 10 tabs endIndex is 9, so
				// the right arrow shows for positions 0 to 6 and the left arrow for positions 3 to
				// 9.
				if(mCurPosition >= 0 && mCurPosition < endIndex -2){
					indicator_right.setVisibility(View.VISIBLE);
				}else{
					indicator_right.setVisibility(View.INVISIBLE);
				}
				
				if(mCurPosition-2 >0 && mCurPosition <= endIndex){
					indicator_left.setVisibility(View.VISIBLE);
				}else{
					indicator_left.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public class NavOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v!=slider[mCurPosition]){
				// A click moves straight to the tapped tab without animation, then refreshes the
				// scroll arrows.
				moveToNav(v);
				updateIndicator();
			}
		}
	}
	
	public interface MoveListener{
		public void moveStart(View v);
		public void moveEnd(View v);
	}

}
