/*
 * Fills a grid where each cell shows an item's title and an icon taken from a parallel list of
 * drawable ids. When a cell is first inflated, icons are sized to half the screen width, keeping
 * the aspect ratio of the background drawable, and that size is stored in a params field that
 * later cells share. Title size and bottom padding scale with screen width divided by density.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;

import java.util.List;

/**
 * 
 * 更多纸媒--gridview的适配器
 *
 */
public class MorePaperGridAdapter extends BaseAdapter{

	private final Context mContext;
	private final List mContentList;
	private final List mImgList;
	private final LayoutInflater mInflater;
	private LinearLayout.LayoutParams params;  //用于设置图标的大小
	private final ConfigureManager mConfigureManager;
							
	public MorePaperGridAdapter(Context ctx, List content, List imgs){
		mContext = ctx;
		mContentList = content;
		mImgList = imgs;
		params = null;
		mConfigureManager = new ConfigureManager(mContext);
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if ((null == mContentList)||mContentList.isEmpty()||mContentList.size()<=position) {
			view = null;
			return view;
		}
		// Both lists are read at the same position, so a cell is built only when the image list
		// also covers it.
		if ((null==mImgList)||mImgList.isEmpty()||mImgList.size()<=position) {
			view = null;
			return view;
		}
		
		if (null == view) {
			view = mInflater.inflate(R.layout.more_paper_gridview_item, parent, false);
			// Decoded only to read its size; it is recycled once the icon size is computed.
			Bitmap tempbitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.more_paper_itme_bg, null);
			if (null != tempbitmap) {
				int bitmap_w = tempbitmap.getWidth();
				int bitmap_h = tempbitmap.getHeight();
				int w = mConfigureManager.getWidthPixels()/2;
				// Keeps the background's aspect ratio: a 300×200 bitmap on a 1080-pixel-wide
				// screen gives w = 540 and h = 200*540/300 = 360.
				int h = bitmap_h*w/bitmap_w;
				params = new LinearLayout.LayoutParams(w, h);
				if (!tempbitmap.isRecycled()) {
					tempbitmap.recycle();
				}
			}
			
		}
		TextView tv = (TextView)view.findViewById(R.id.more_paper_item_textview);
		ImageView iv = (ImageView)view.findViewById(R.id.more_paper_item_imageview);
		// At 1080 pixels wide and density 3.0 this gives 1080*0.043/3 ≈ 15.5 sp text and
		// (int)(1080*0.055/3) = 19 pixels of bottom padding.
		float tv_fontsize = (float)(mConfigureManager.getWidthPixels()*0.043/mConfigureManager.getDensity());
		int tv_paddingbottom = (int)(mConfigureManager.getWidthPixels()*0.055/mConfigureManager.getDensity());
		tv.setText(((XmlItem)(mContentList.get(position))).getTitle());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv_fontsize);
		tv.setPadding(0, 3, 0, tv_paddingbottom);
		// Items in the image list must be Integer resource ids.
		int drawableid = (Integer) mImgList.get(position);
		// A positive id is drawn at the shared icon size; zero or less shows the background
		// drawable at the view's own layout size.
		if (drawableid>0) {
			if (null != params) {
				iv.setLayoutParams(params);
			}
			iv.setImageResource(drawableid);
		}else {
			iv.setImageResource(R.drawable.more_paper_itme_bg);
		}
		return view;
	}
}
