/*
 * Builds a news title list whose first row uses a header layout with an optional banner image,
 * while the other rows use a plain layout with a position-based background from the skin manager.
 * Every row shows the skin's bullet icon, the node's title and its description, hiding the
 * description when it is blank. The banner bitmap and its scaled copy are kept in fields so
 * bitmapRecycle can release them once the list is no longer shown.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.paper.SkinManager;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * 
 * 新闻目录显示适配器
 * 
 */
public class NewsTitleListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List mContentList;
    private SkinManager skin;
    private String mIndexImgId = null;
    private final String mBaseUrl;
    /**
     * Holds the last banner fetched; dest holds its copy scaled to screen width.
     */
    private Bitmap src = null;
	private Bitmap dest = null;
	private ConfigureManager cm;

    public NewsTitleListAdapter(Context ctx, List contentList, SkinManager skinManager, String index_img, String url) {
        mContext = ctx;
        mContentList = contentList;
        skin = skinManager;
        mIndexImgId = index_img;
        mBaseUrl = url;
        cm = new ConfigureManager(mContext);
    }
    
    /**
     * Recycles both banner bitmaps, nulls the fields so a later getView fetches fresh ones, then
     * asks for garbage collection. Call it only once no row is showing the banner, since a
     * recycled bitmap can't be drawn.
     */
    public void bitmapRecycle(){
    	if (src != null && !src.isRecycled()){
    		src.recycle();
    		src = null;
    	}
    	if (dest != null && !dest.isRecycled()){
    		dest.recycle();
    		dest = null;
    	}
    	System.gc();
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
        if ((null == mContentList) || mContentList.isEmpty() || (mContentList.size() <= position)) {
            view = null;
            return view;
        }
        // convertView is never reused: each call inflates a new row, because position 0 and the
        // other rows use different layouts.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (0 == position) {
            view = inflater.inflate(R.layout.newstitealist_item_newimg, parent, false);
            RelativeLayout layoutnewimg = (RelativeLayout) view.findViewById(R.id.newstitlelist_item_newimg_layout);
            layoutnewimg.setBackgroundResource(skin.getNewsFirstItemSelector());
            ImageView image = (ImageView) view.findViewById(R.id.newstitlelist_item_newimg_imageview);

            if ((null != mIndexImgId) && (null != mBaseUrl)) {
                    String src_img = mBaseUrl + mIndexImgId;
                    if (cm == null){
                        cm = new ConfigureManager(mContext);
                    }

                    // Each getView for position 0 fetches and scales the banner again, replacing
                    // both fields.
                    src = ImageUtil.GetBitmapFromUrl(mContext, src_img);
					if (src != null) {
						int srcWidth = src.getWidth();
						int srcHeight = src.getHeight();
						int destWidth = cm.getWidthPixels();
					    // Scales to full screen width and keeps the aspect ratio: a 600×200 image
					    // on a 1080-pixel screen gives 200*1080/600 = 360 pixels high, with
					    // integer division truncating.
					    int destHeight = srcHeight * destWidth / srcWidth;
						dest = Bitmap.createScaledBitmap(src, destWidth, destHeight, false);
						image.setImageBitmap(dest);
					}
            }
        } else {
            view = inflater.inflate(R.layout.newstitlelist_item, parent, false);
            view.setBackgroundResource(skin.getNewsItemSelector(position));
        }
        ImageView imagepoint = (ImageView) view.findViewById(R.id.newstitlelist_itme_point_imageview);
        imagepoint.setImageResource(skin.getLittlePointResId());
        TextView tvtitle = (TextView) view.findViewById(R.id.newstitlelist_item_title);
        TextView tvdescription = (TextView) view.findViewById(R.id.newstitlelist_item_description);
        String text;
        // A null title counts as empty so trim can't throw; a blank title leaves the title view as
        // the layout set it.
        text = (null == ((XebNaviNode) mContentList.get(position)).getText()) ? ("") : (((XebNaviNode) mContentList.get(position)).getText());
        if (!TextUtils.isEmpty(text.trim())) {
            tvtitle.setText(((XebNaviNode) mContentList.get(position)).getText());
        }
        text = (null == ((XebNaviNode) mContentList.get(position)).getDescription()) ? ("") : (((XebNaviNode) mContentList.get(position)).getDescription());
        if (!TextUtils.isEmpty(text.trim())) {
            tvdescription.setText(((XebNaviNode) mContentList.get(position)).getDescription());
        }else {
            // INVISIBLE rather than GONE, so the row keeps the space of the description.
            tvdescription.setVisibility(TextView.INVISIBLE);
        }
        return view;
    }
}
