/*
 * Supplies rows for a menu list: each row shows the text at its position in the content list and,
 * when an image-id list and a base URL were given, a bitmap fetched from the base URL joined with
 * that position's image id. The content, image-id and category start-index lists are all read by
 * the same position, so they must line up. The start-index list is read only through
 * getCategoryStartIdx, which lets a caller map a row position to its stored index.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * 
 * 菜单目录显示适配器
 *
 */
public class MagReaderContentAdapter extends BaseAdapter{

	private final Context mContext;
	private final List mContentList;
	private final LayoutInflater mInflater;
	private List mListIndexImgId;
	private final String mBaseUrl;
	private List categoryStartIdx;
	
	public MagReaderContentAdapter(Context ctx,List contentList,List index_imgs,List category_start_idx,String url){
		mContext=ctx;
		mContentList=contentList;
		mListIndexImgId = index_imgs;
		categoryStartIdx = category_start_idx;
		mBaseUrl = url;
		mInflater=LayoutInflater.from(mContext);
	}
	
	public int getCategoryStartIdx(int pos){
		// Unboxes the stored value, so the list must hold Integer items; a null entry would throw
		// on unboxing.
		return (Integer) categoryStartIdx.get(pos);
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
		View view=convertView;
		// Returns null instead of a row when the list is missing, empty or too short for the
		// position.
		if ((null==mContentList)||mContentList.isEmpty()||(mContentList.size()<=position)) {
			view=null;
			return view;
		}
		// Inflates only when the list has no recycled row to hand back; a reused row gets its text
		// and image overwritten below.
		if (null==view) {
			view=mInflater.inflate(R.layout.magreader_menu_view, parent, false);
		}
		TextView tv = (TextView)view.findViewById(R.id.magreadercontent_menuview_textview);
		ImageView iv = (ImageView)view.findViewById(R.id.magreadercontent_menuview_imageview);
		tv.setText((CharSequence)mContentList.get(position));
		if ((null!=mListIndexImgId)&&(null!=mBaseUrl)) {
			// Plain concatenation with no separator added: base "pics/" and id "a.png" give
			// "pics/a.png", so the base must end with any separator it needs.
			String src = mBaseUrl+(String)mListIndexImgId.get(position);
			Log.d("++++++++ url = "+src);
			Bitmap bitmap = ImageUtil.GetBitmapFromUrl(mContext, src);
			// When the fetch returns null, the row shows no image.
			if(bitmap != null){
				iv.setImageBitmap(bitmap);
			}else{
				iv.setImageDrawable(null);
			}
		}
	
		return view;
	}
}
