/*
 * Handles the footer button click and requests the next page of the list shown in the current
 * pager tab. It takes the row count from the tab's adapter and the url and category from the nav
 * view tags. It appends pageSize and pageNum and starts LoadOnlineNewsTask with the row count as
 * the offset. isFooterOnLoading ignores further clicks until the result comes back.
 */
package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.Button;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.OnlineNewsListAdapter;
import com.obvirio.epaper.log.Log;

// Footer button的监听器
class LoadMoreNewsOnClickListener implements View.OnClickListener{
	private final ViewOnlineNewsActivity activity;
	
	LoadMoreNewsOnClickListener(ViewOnlineNewsActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {	//view由于是button,所以不必再转换
			//没有在加载中，才执行点击加载
			if(!activity.isFooterOnLoading){
				// The pager index also indexes mNewsTitlePagerViews and the nav views, so the
				// three must stay in the same order.
				int currentIndex = activity.mOnlineNewsTitlePager.getCurrentItem();
				
				// Get the current pager item
				View pagerItem = (View) activity.mNewsTitlePagerViews.get(currentIndex);
				OnlineNewsListAdapter adapter = activity.getOnlineNewsListAdapter(pagerItem);
				
				if(adapter!=null){
					// 在已有列表条数后加载更多
					int endIndex = adapter.getCount();
					
					if (activity.mOnlineNewsTitleNav == null) {
						Log.w("Unexception news title nav");
						return;
					}
					
					View[] navviews = activity.mOnlineNewsTitleNav.getNavView();
					// 获得需要加载当前分类别的url
					String url = ((String) navviews[currentIndex]
							.getTag(com.obvirio.epaper.R.id.nav_url_tag));
					
					String category = ((String) navviews[currentIndex]
							.getTag(com.obvirio.epaper.R.id.nav_category_tag));

					// 拼接需要加载的url
					StringBuilder newsLoadUrl = new StringBuilder();
					// With 40 rows and a page size of 40, pageNum is 40/40+1 = 2; 45 rows also
					// give 2 because of integer division.
					newsLoadUrl.append(url);
					//判断url查询字符是否已有
					if (url.indexOf("?") > 0) {
						newsLoadUrl.append("&");
					} else {
						newsLoadUrl.append("?");
					}
					
					// pageSize指页大小，pageNum指返回的第几页
					// 每页固定加载40条，由已有条数算出页码
					newsLoadUrl.append("pageSize=")
							   .append(activity.LOAD_NEWS_MAX_SIZE)
							   .append("&pageNum=").append((endIndex/activity.LOAD_NEWS_MAX_SIZE)+1);
					
					
					//加载下一页
					new LoadOnlineNewsTask(activity, activity, category, endIndex)
							.execute(newsLoadUrl.toString());
					
					//更改按钮显示
					Button btn_newsFooter = (Button) v;
					// The label is set only after the task has been started.
					btn_newsFooter.setText(R.string.loading);
					
					// Cleared again by handleOnlineNews or resetListViewFooterView.
					activity.isFooterOnLoading = true;

				}
			}	
		}
	}
