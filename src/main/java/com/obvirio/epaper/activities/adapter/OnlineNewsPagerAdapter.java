/*
 * Feeds a ViewPager with views already built and held in a list, adding the view at a position
 * when the pager asks for it and removing that same view when the pager drops it. destroyItem
 * finds the view by position rather than by the object passed in, so the list must stay in step
 * with the pager.
 */
package com.obvirio.epaper.activities.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.obvirio.epaper.log.Log;

import java.util.List;

/**
 * The view pager adapter used for online news page
 *
 */
public class OnlineNewsPagerAdapter extends PagerAdapter {

    private List mList;

    public OnlineNewsPagerAdapter(List list) {
        super();
        this.mList = list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) mList.get(position));
        Log.d("pager adapter-----destroyItem ViewGroup");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("pager adapter-----instantiateItem ViewGroup");
        ((ViewPager) container).addView((View) mList.get(position), 0);
        // Returns the view itself, so isViewFromObject can match pages by identity.
        return mList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
