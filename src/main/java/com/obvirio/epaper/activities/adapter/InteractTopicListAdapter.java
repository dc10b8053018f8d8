/*
 * Shows interactive topics in a list. initList hands over the list to display. Each row shows the
 * title, text and latest comment time, with an unread marker visible only for topics whose read
 * flag is false.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.common.InteractiveTopic;

import java.util.List;

/**
 * 互动话题列表：标题、内容、最新评论时间，未读话题带未读标记。
 */
public class InteractTopicListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Null until initList is called; getCount and getItem treat null as empty.
	 */
	private List<InteractiveTopic> mTopicList;

	public InteractTopicListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show once the adapter is notified.
	 */
	public void initList(List<InteractiveTopic> list) {
		mTopicList = list;
	}

	@Override
	public int getCount() {
		return mTopicList == null ? 0 : mTopicList.size();
	}

	@Override
	public Object getItem(int position) {
		// A missing list or an out-of-range position gives null instead of throwing.
		if (mTopicList == null || position < 0 || position >= mTopicList.size()) {
			return null;
		}
		return mTopicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.interact_topic_list_item, parent, false);
		}
		InteractiveTopic topic = mTopicList.get(position);
		((TextView) view.findViewById(R.id.interact_topic_item_title)).setText(topic.getTopicTitle());
		((TextView) view.findViewById(R.id.interact_topic_item_text)).setText(topic.getTopicText());
		((TextView) view.findViewById(R.id.interact_topic_item_time)).setText(topic.getLatestCommentTime());
		// Every row sets the marker's visibility, so a recycled row never keeps the marker of the
		// topic it showed before.
		view.findViewById(R.id.interact_topic_item_unread).setVisibility(topic.isRead() ? View.GONE : View.VISIBLE);
		return view;
	}
}
