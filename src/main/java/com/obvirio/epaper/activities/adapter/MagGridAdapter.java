/*
 * Grid adapter for a shelf of PublicationInfo items, each cell showing a cover, a one- or two-line
 * title and, when a button listener is set, a price and a buy button. Cover bitmaps arrive
 * separately through addImage and are found by the key ImageUtil derives from each item's image
 * URL, so a cover appears once its bitmap is added and the grid redraws. Clicks reach the
 * adapter's listeners through relay objects created per cell that carry the position.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.PublicationInfo;
import com.obvirio.epaper.core.OnMagBtnClickListener;
import com.obvirio.epaper.core.OnShelfItemClickListener;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ImageUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MagGridAdapter extends BaseAdapter {
	private String keyImgPrefix = ""; // 缓存图片Key
	/**
	 * Covers by image key, created on the first addImage; Hashtable throws NullPointerException
	 * for a null key or bitmap.
	 */
	private Hashtable images = null;
	private LayoutInflater mInflater;
	/**
	 * The caller's list as given; every element must be a PublicationInfo.
	 */
	private List items;
	private Context mContext;
	private ConfigureManager mConfigManager;
	/**
	 * Package-visible so the click relays read them at click time, picking up listeners set after
	 * the cells were drawn.
	 */
	OnMagBtnClickListener mOnMagBtnClickListener;
	OnShelfItemClickListener mOnShelfItemClickListener;

	public MagGridAdapter(Context context, List data) {
		mContext = context;
		items = data;
		mInflater = LayoutInflater.from(mContext);
		mConfigManager = new ConfigureManager(mContext);
	}

	public void addImage(String key, Bitmap value) {
		if (images == null) {
			images = new Hashtable();
		}
		images.put(key, value);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getKeyImgPrefix() {
		return keyImgPrefix;
	}

	public OnMagBtnClickListener getOnMagBtnClickListener() {
		return mOnMagBtnClickListener;
	}

	public OnShelfItemClickListener getOnShelfItemClickListener() {
		return mOnShelfItemClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns null instead of a cell when there are no items or the position is out of range.
		if (items == null || items.isEmpty() || items.size() <= position) {
			return null;
		}

		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.magshelf_item, parent,
					false);
		}

		TextView tvTitle1 = (TextView) view.findViewById(R.id.title1);
		TextView tvTitle2 = (TextView) view.findViewById(R.id.title2);
		TextView tvPrice = (TextView) view.findViewById(R.id.price);
		ImageView iv = (ImageView) view.findViewById(R.id.pic);
		Button btnBuy = (Button) view.findViewById(R.id.btnBuy);

		// A fresh relay per call carries this position, so a reused cell reports its current
		// position.
		if (mOnShelfItemClickListener != null) {
			iv.setOnClickListener(new MagItemOnClickListener(this, position));
		}

		PublicationInfo mag = (PublicationInfo) items.get(position);

		// Without a button listener the price and button are hidden; otherwise a positive price
		// shows the amount with a buy label, and zero or less shows a free price with a download
		// label.
		if (mOnMagBtnClickListener == null) {
			btnBuy.setVisibility(View.GONE);
			tvPrice.setVisibility(View.GONE);
		} else {
			btnBuy.setOnClickListener(new MagBtnClickListener(this, position));

			if (mag.getPrice() > 0) {
				tvPrice.setText("价格：" + mag.getPrice() + "元");
				btnBuy.setText("购买");
			} else {
				tvPrice.setText("价格：限时免费");
				btnBuy.setText("下载");
			}
		}

		// Splits at the first '|' only, so 'A|B|C' gives 'A' and 'B|C'.
		String[] titles = mag.getTitle().split("\\|", 2);
		// Text size is widthPixels*0.043/density in sp, e.g. 1080 px at density 3.0 gives 15.48
		// sp.
		if (titles.length >= 2) {
			// 标题字号按屏幕宽度比例计算
			double textSize = mConfigManager.getWidthPixels() * 0.043
					/ mConfigManager.getDensity();

			tvTitle1.setText(titles[0]);
			tvTitle1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);

			tvTitle2.setText(titles[1]);
			tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);

		} else if (titles.length > 0) {
			double textSize = mConfigManager.getWidthPixels() * 0.043
					/ mConfigManager.getDensity();

			tvTitle1.setText(titles[0]);
			tvTitle1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSize);
		} else
			Log.d("Titles Wrong!");

		String key = null;
		// Covers are looked up only once some image has been added. Without a match, the cell
		// shows no cover.
		if (images != null && !images.isEmpty()) {

			// A failed key derivation is printed and leaves the key null, which shows no cover.
			try {
				key = ImageUtil.getKeyFromSrc(mag.getImgUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Bitmap bitmap = null;

			if (!TextUtils.isEmpty(key)) {
				bitmap = (Bitmap) images.get(key);
			}

			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				iv.setImageDrawable(null);
			}
		}
		return view;
	}

	/**
	 * Recycles each stored bitmap not yet recycled; the entries stay in the map.
	 */
	public void recycleAll() {
		if (images != null) {
			for (Iterator itr = images.entrySet().iterator(); itr.hasNext();) { // 循环所有的Cache回收
				Map.Entry entry = (Map.Entry) itr.next();
				Bitmap value = (Bitmap) entry.getValue();

				if (value != null && !value.isRecycled()) {
					value.recycle();
				}
			}
		}
	}


	public void setKeyImgPrefix(String keyImgPrefix) {
		this.keyImgPrefix = keyImgPrefix;
	}

	public void setOnMagBtnClickListener(
			OnMagBtnClickListener mOnMagBtnClickListener) {
		this.mOnMagBtnClickListener = mOnMagBtnClickListener;
	}

	public void setOnShelfItemClickListener(
			OnShelfItemClickListener mOnShelfItemClickListener) {
		this.mOnShelfItemClickListener = mOnShelfItemClickListener;
	}

}
