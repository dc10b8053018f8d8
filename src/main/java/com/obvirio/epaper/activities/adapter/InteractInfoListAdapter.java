/*
 * Backs the comment list of a topic: comments are appended page by page into one growing list.
 * Each row shows a comment's text, time and mobile number from interact_info_list_item.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.common.TopicComment;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题评论列表：评论内容、时间和手机号，每页评论追加在后面。
 */
public class InteractInfoListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty and only grows; nothing here removes items.
	 */
	private List<TopicComment> mCommentList = new ArrayList<TopicComment>();

	public InteractInfoListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Adds a page of comments after those already held. The caller must then notify the adapter
	 * for the list to redraw, and a null list throws.
	 */
	public void append(List<TopicComment> list) {
		mCommentList.addAll(list);
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates only when no row can be recycled.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.interact_info_list_item, parent, false);
		}
		TopicComment comment = mCommentList.get(position);
		((TextView) view.findViewById(R.id.interact_info_item_comment)).setText(comment.getComment());
		((TextView) view.findViewById(R.id.interact_info_item_time)).setText(comment.getDateTime());
		((TextView) view.findViewById(R.id.interact_info_item_mobile)).setText(comment.getMobile());
		return view;
	}
}
