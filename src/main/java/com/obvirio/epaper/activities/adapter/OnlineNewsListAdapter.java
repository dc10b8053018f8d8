/*
 * Shows online news items, with their images supplied later through addImage into a map keyed by
 * strings from ImageUtil.getKeyFromSrc. Items arrive through addItem, which appends, or init,
 * which swaps in the caller's list. For each row, getView picks a slide layout for a first item
 * that has a top image and a simple layout otherwise, alternates two backgrounds, and looks up the
 * bitmap keyed from the top-image or plain-image source. A row with no matching bitmap keeps its
 * layout's default image.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.util.ImageUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OnlineNewsListAdapter extends BaseAdapter {

    /**
     * Null until the first addItem or init; getCount and getItem treat null as empty.
     */
    private List newsItems;
    /**
     * Image map
     */
    private Hashtable imgs;
    private Context mContext;

    public OnlineNewsListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Add a image into the hash map, both the key and value can't be empty(null)
     */
    public void addImage(String key, Bitmap bm) {
        // The map is created on the first add; adding again under the same key replaces the
        // earlier bitmap.
        if (imgs == null) {
            imgs = new Hashtable();
        }
        imgs.put(key, bm);
    }

    public void addItem(Cache item) {
        if (newsItems == null) {
            newsItems = new ArrayList();
        }
        newsItems.add(item);
    }

    public void addItem(List news) {
        if (newsItems == null) {
            newsItems = new ArrayList();
        }
        newsItems.addAll(news);
    }

    @Override
    public int getCount() {
        return newsItems == null ? 0 : newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list; with a list, an out-of-range position throws.
        return newsItems == null ? null : newsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List getListItem() {
        return newsItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and each call inflates a new row, because the first row may need
        // the slide layout.
        View view = null;
        boolean hasTopImage = false;
        if (newsItems == null || newsItems.isEmpty() || newsItems.size() <= position) {
            return null;
        }
        // Items are cast to OnlineNewsInfo, so every item added through either addItem must be
        // one.
        OnlineNewsInfo cacheObj = (OnlineNewsInfo) newsItems.get(position);
        if (position == 0 && cacheObj.getTopImg() != null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.first_page_slide_item, parent, false);
            hasTopImage = true;
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.first_page_simple_item, parent, false);
        }

        // Even positions get one background and odd ones the other, giving striped rows that start
        // from position 0.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.nav_item_b_bg);
        } else {
            view.setBackgroundResource(R.drawable.nav_item_c_bg);
        }

        ImageView imgV = (ImageView) view.findViewById(R.id.first_page_item_img);
        TextView titleV = (TextView) view.findViewById(R.id.first_page_item_title);
        TextView subTitleV = (TextView) view.findViewById(R.id.first_page_item_subtitle);

        titleV.setText(cacheObj.getTitle());
        subTitleV.setText(cacheObj.getSubTitle());

        Bitmap targetImg = null;
        if (imgs != null && !imgs.isEmpty()) {
            // Any exception from deriving the key or looking it up is logged and leaves the row
            // without an image.
            try {
                if (hasTopImage) {
                    String key = ImageUtil.getKeyFromSrc(cacheObj.getTopImg());
                    if (key != null) {
                        targetImg = (Bitmap) imgs.get(key);
                    }
                } else {
                    String key = ImageUtil.getKeyFromSrc(cacheObj.getImg());
                    if (key != null) {
                        targetImg = (Bitmap) imgs.get(key);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (targetImg != null) {
            imgV.setImageBitmap(targetImg);
        }

        return view;
    }

    /**
     * Keeps the caller's list itself, so later addItem calls append to that same list.
     */
    public void init(List list) {
        newsItems = list;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored instead of being passed to BaseAdapter.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
