/*
 * Feeds a ViewPager with one SmartImageView per URL in the list, creating each page in
 * instantiateItem and cancelling its task and removing it in destroyItem. Optional loading and
 * fallback drawables, resolved once from resource ids by the two setters, decide which setImageUrl
 * overload a new page uses. The setters affect only pages created after they are called.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.widget.SmartImageView;

import java.util.List;

/**
 * 
 * ViewPager适配器,负责显示图片
 *
 */
public class MagReaderPagerAdapter extends PagerAdapter{
	
	private List mList;
	private Context mContext;
	private Integer mloadingResource;
	private Integer mfallbackResource;
	private Drawable mloadingDrawable;
	private Drawable mfallbackDrawable;
	
	public MagReaderPagerAdapter(Context ctx,List imgs){
		mList=imgs;
		mContext=ctx;
		mloadingResource = 0;
		mfallbackResource = 0;
		mloadingDrawable = null;
		mfallbackDrawable = null;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page that instantiateItem returned, so the cast holds; its task is
		// cancelled before the page leaves the pager.
		SmartImageView smart = (SmartImageView) object;
		smart.cancelTask();
		((ViewPager)container).removeView(smart);
		Log.d("pager adapter-----destroyItem ViewGroup");
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("pager adapter-----instantiateItem ViewGroup");
		SmartImageView imageview = new SmartImageView(mContext);
		imageview.setScaleType(ImageView.ScaleType.FIT_XY);
		// Picks an overload by which drawables exist: both gives fallback and loading, only
		// loading passes a null fallback, only fallback uses the two-argument form, and neither
		// passes just the URL.
		if(mloadingDrawable != null && mfallbackDrawable != null){
			imageview.setImageUrl((String)mList.get(position),mfallbackDrawable,mloadingDrawable);
		}else if(mloadingDrawable != null){
			imageview.setImageUrl((String)mList.get(position),null,mloadingDrawable);
		}else if(mfallbackDrawable != null){
			imageview.setImageUrl((String)mList.get(position),mfallbackDrawable);
		}else{
			imageview.setImageUrl((String)mList.get(position));
		}
		((ViewPager)container).addView(imageview,0);
		return imageview;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is its own key, since instantiateItem returns the same view it added.
		return view == object;
	}
	
	public void setLoadingResource(Integer resId){
		mloadingResource = resId;
		try {
			// Only the first positive id is resolved; later calls update the id field but keep the
			// drawable already loaded. An id of zero or less leaves it null, and a null Integer
			// would throw on unboxing.
			if(mloadingDrawable == null && mloadingResource > 0)
				mloadingDrawable = mContext.getResources().getDrawable(mloadingResource);
		} catch (Resources.NotFoundException e) {
			// A missing resource is only logged, leaving the drawable null so new pages use the
			// overloads without it.
			e.printStackTrace();
		}
	}
	
	public void setFallbackResource(Integer resId){
		mfallbackResource = resId;
		try {
			// Same rule as the loading setter: only the first positive id is turned into a
			// drawable.
			if(mfallbackDrawable == null && mfallbackResource >0)
				mfallbackDrawable = mContext.getResources().getDrawable(mfallbackResource);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
}
