/*
 * Fills a photo grid where each cell shows a navigation node's text and a bitmap that
 * ImageUtil.FetchBitmap builds from the byte data at the same position, with the base URL passed
 * along. getCount follows the node list, so a position past the end of the data list yields a null
 * view instead of a cell.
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
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.util.ImageUtil;

import java.util.List;

/**
 * 
 * 新闻图片gridview的适配器
 *
 */
public class NewsPhotoGridAdapter extends BaseAdapter{

	private final Context mContext;
	private final List mContentList;
	private final List mDataList;
	private final LayoutInflater mInflater;
	private final String mBaseUrl;
	/**
	 * nodes holds XebNaviNode items. dataList holds byte[] image data at the same positions.
	 */
	public NewsPhotoGridAdapter(Context ctx,List nodes,List dataList,String url){
		mContext=ctx;
		mContentList=nodes;
		mDataList=dataList;
		mBaseUrl = url;
		mInflater=LayoutInflater.from(mContext);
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
		if ((null==mContentList)||mContentList.isEmpty()||(mContentList.size()<=position)) {
			view=null;
			return view;
		}
		if ((null==mDataList)||mDataList.isEmpty()||(mDataList.size()<=position)) {
			view=null;
			return view;
		}
		// Inflates only without a recycled cell; reused cells get their text and bitmap replaced
		// below.
		if (null==view) {
			view=mInflater.inflate(R.layout.magreader_photo_item, parent, false);
		}
		TextView tv = (TextView)view.findViewById(R.id.magreadercontent_menuview_textview);
		ImageView iv = (ImageView)view.findViewById(R.id.magreadercontent_menuview_imageview);		
		XebNaviNode node = (XebNaviNode)mContentList.get(position);
		tv.setText(node.getText());
		// The result is set even when null, which clears the image a reused cell was showing.
		Bitmap bitmap = ImageUtil.FetchBitmap(mContext, (byte[])mDataList.get(position),null,mBaseUrl);
		iv.setImageBitmap(bitmap);
		return view;
	}
}
