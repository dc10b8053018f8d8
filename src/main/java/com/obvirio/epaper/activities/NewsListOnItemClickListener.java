/*
 * Opens the news item for a tapped row by passing the list given at construction and the row index
 * to readerNewsContent.
 */
package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.AdapterView;

import com.obvirio.epaper.log.Log;

import java.util.List;

// 新闻列表的点击监听器，打开对应的新闻内容
class NewsListOnItemClickListener implements AdapterView.OnItemClickListener {
	private final ViewOnlineNewsActivity activity;
	private List items;

	public NewsListOnItemClickListener(ViewOnlineNewsActivity activity, List items) {
		super();
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Example: the first news row arrives as position 1 and opens items index 0.
		Log.i("item click position = " + position);
		// 由于列表头部多出一项，所以position-1
		activity.readerNewsContent(items, position - 1);
	}

}
