/*
 * Adapts a list of Bookmark objects to two-line rows in the platform's simple_list_item_2 layout.
 * The list is kept by reference, so changes to it show once the adapter is notified.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;

/**
 * 书签列表适配器: one row per bookmark, its description and the time it was added.
 */
public class BookmarkListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Never null after construction, so getCount needs no check.
	 */
	private final ArrayList mBookmarks;

	/**
	 * A null list shows no rows.
	 */
	public BookmarkListAdapter(Context ctx, ArrayList bookmarks) {
		mContext = ctx;
		mBookmarks = bookmarks == null ? new ArrayList() : bookmarks;
	}

	@Override
	public int getCount() {
		return mBookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused; a row is inflated only when none is given.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The first line shows the description, and the second shows the creation time as a date
		// followed by hours and minutes.
		Bookmark bookmark = (Bookmark) mBookmarks.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(bookmark.getDescription());
		((TextView) view.findViewById(android.R.id.text2)).setText(DateFormat.format("yyyy-MM-dd kk:mm",
				bookmark.getCreateTime()));
		return view;
	}
}
