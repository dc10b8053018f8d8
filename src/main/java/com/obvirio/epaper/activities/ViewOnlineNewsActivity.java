/*
 * Shows online news sorted into categories, one list page per category tab. loadOnlineTab fetches
 * the tab definition through LoadOnlineCacheTask, and handleResult passes it to
 * renderOnlineNewsTabView, which builds the nav tabs and one pager page per tab, then loads the
 * first category. For a category, loadOnlineNewsTitle shows rows already stored in the database,
 * or else asks LoadOnlineNewsTask for the first page. handleOnlineNews stores each download, reads
 * it back and renders it, and then queues the row images, whose bitmaps come back through
 * handleResult. Nav view i and mNewsTitlePagerViews entry i stand for the same category, and each
 * nav view's tags hold its URL and category name.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.activities.adapter.OnlineNewsListAdapter;
import com.obvirio.epaper.activities.adapter.OnlineNewsPagerAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.OnlineNewsManager;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.widget.PullToRefreshListView;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the IAsyncTaskHandler for the tab cache task and the image queue, whose results reach
 * handleResult. handleOnlineNews takes the same category and start position that each
 * LoadOnlineNewsTask is built with.
 */
public class ViewOnlineNewsActivity extends Activity implements
		IAsyncTaskHandler {

	/**
	 * Each result handler dismisses this dialog when it is non-null and showing.
	 */
	ProgressDialog mProgressDialog;
	// For onlinenews title views.
	NavView mOnlineNewsTitleNav;
	ViewPager mOnlineNewsTitlePager;
	/**
	 * Raw list of inflated category pages, rebuilt by initNewsTitleViewPager. Its index matches
	 * both the pager position and the nav view index, and every lookup by index depends on that.
	 */
	List mNewsTitlePagerViews;

	// OnlineNews Manager
	private OnlineNewsManager mOnlineNewsManager;
	/**
	 * Image type passed to the cache queue for every image this class requests.
	 */
	public static final int IMAGE_TYPE_DEFAULT = 0;
	// 下载的图片的路径
	private String imageDir;
	/**
	 * Page size for both database reads and server requests, and the number shown in the footer
	 * text.
	 */
	final int LOAD_NEWS_MAX_SIZE = 40;
	// 在线新闻tab list的缓存参数
	final int CACHE_TYPE_ONLINE_TAB = 1;
	int mCacheType = CACHE_TYPE_ONLINE_TAB;
	// USe to save the online new tab lastModify.
	PaperSharePreference prefs;

	// 增加一个“点击加载更多”的footer 
	// tag表示在线新闻列表是否正在加载中,加载中，将不在执行其他操作
	boolean isFooterOnLoading = false;

	// Handlers for views.
	private ViewPager.OnPageChangeListener newsTitlePageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// When the news title nav view is changed.
		@Override
		public void onPageSelected(int selectIndex) {
			Log.d("---------onPageSelected---------");
			// move to the navBar.
			View[] navViews = mOnlineNewsTitleNav.getNavView();
			if (navViews != null) {
				// selectIndex can index the nav views directly, because initNewsTitleViewPager
				// creates exactly one page per nav view.
				View v = navViews[selectIndex];
				mOnlineNewsTitleNav.moveToNav(v);
				mOnlineNewsTitleNav.updateIndicator();

				// These tags are set in renderOnlineNewsTabView: the category's href and its
				// title.
				String url = ((String) v
						.getTag(com.obvirio.epaper.R.id.nav_url_tag));
				String category = ((String) v
						.getTag(com.obvirio.epaper.R.id.nav_category_tag));

				// Runs on every page selection. loadOnlineNewsTitle reads the database first, so a
				// category that has stored rows shows again without a network request.
				if (!TextUtils.isEmpty(url)) {
					Log.d("nav url = " + url + ", category = " + category);
					loadOnlineNewsTitle(url, category);
				}
			}
		}
	};

	/**
	 * Keeps the pager in step with the tab strip. On a tap, the pager turns; when the move ends,
	 * the category loads, but only if its list has no rows yet.
	 */
	private NavView.MoveListener navMoveListener = new NavView.MoveListener() {

		@Override
		public void moveEnd(View v) {
			Log.d("navMoveListener------------moveEnd");
			View[] navviews = mOnlineNewsTitleNav.getNavView();
			// Stays 0 when v is not among the nav views, so page 0's adapter is the one checked.
			int currentIndex = 0;
			// Move the view pagers.
			for (int i = 0; i < navviews.length; i++) {
				if (navviews[i] == v) {
					// Move the page of the Online news title list pager.
					currentIndex = i;
					mOnlineNewsTitlePager.setCurrentItem(i);
					break;
				}
			}

			View pagerItem = (View) mNewsTitlePagerViews.get(currentIndex);
			OnlineNewsListAdapter adapter = getOnlineNewsListAdapter(pagerItem);
			// load the affiliated news online
			if (adapter == null || adapter.getCount() <= 0) {
				String url = ((String) v
						.getTag(com.obvirio.epaper.R.id.nav_url_tag));
				String category = ((String) v
						.getTag(com.obvirio.epaper.R.id.nav_category_tag));
				if (!TextUtils.isEmpty(url)) {
					Log.d("nav url = " + url + ", category = " + category);
					loadOnlineNewsTitle(url, category);
				}
			}
		}

		@Override
		public void moveStart(View v) {

			Log.d("navMoveListener------------moveStart");
			// A tapped tab turns the pager to its page; onPageSelected then loads that list.
			mOnlineNewsTitlePager.setCurrentItem(java.util.Arrays.asList(mOnlineNewsTitleNav.getNavView()).indexOf(v));
		};
	};

	/**
	 * Follows the same dismiss, null and failure steps as handleResult, but expects an
	 * XmlResponse. On success it only logs the response code.
	 */
	final void handleQueryUpdate(AsyncTaskResult atr) {
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (atr == null) {
			Log.w("unexpected async task result");
			return;
		}

		if (!atr.isSuccess()) {

			if (!isFinishing()) {
				App app = (App) getApplication();
				app.handleExceptionResult(atr);
			}
		} else {
			XmlResponse response = (XmlResponse) atr.getXmlObject();
			if (response == null) {
				Log.w("unexpection XmlPage is null");
				return;
			}
			Log.e("-------getResponse_code"+response.getResponse_code());
		}
	}

	/**
	 * Packs the five values into one AsyncTaskResult, with success passed to its constructor.
	 */
	final AsyncTaskResult buildResult(boolean success,
											  String info,
											  XmlObject xmlObject,
											  Bitmap bitmap,
											  Exception exception) {
		AsyncTaskResult atr = new AsyncTaskResult(success);
		atr.setInfo(info);
		atr.setXmlObject(xmlObject);
		atr.setBitmap(bitmap);
		atr.setException(exception);

		return atr;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.online_news_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// Refetches the tab definition. handleResult re-renders the tabs only when the
			// returned lastModify differs from the stored one.
			case R.id.menu_online_news_refresh:
				loadOnlineTab();
				break;
		}
		// The super call still runs after the refresh is handled.
		return super.onMenuItemSelected(featureId, item);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before loadOnlineTab, because the result handlers use prefs, the nav view and
		// the pager that initUI sets up.
		initUI();
		// 开启在线新闻的时候，加载tab的xml
		// 从缓存或者服务器上时候下载数据

		loadOnlineTab();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so focus returns to the window after another activity has taken
		// it.
		requestFocus();
	}

	// When the view is created, request focus.
	private void requestFocus() {
		// To prevent other views from grab the soft keyboard focus
		// We create a focus area here.
		View focusedArea;
		// Making the decor view focusable and giving it focus keeps a child view from taking
		// focus, and with it the soft keyboard.
		if ((focusedArea = this.getWindow().getDecorView()) != null) {
			focusedArea.setFocusable(true);
			focusedArea.setFocusableInTouchMode(true);
			focusedArea.requestFocus();
		}
	}

	// 加载在线新闻的categry类型
	final void renderOnlineNewsTabView(XmlPage xmlTab) {
		// lastModify is saved before the blocks are checked. A later fetch with the same
		// lastModify is then skipped by handleResult, even if this page had no usable block.
		if (xmlTab == null) {
			Log.w("unexception XmlPage is null");
			return;
		}
		Log.d("-----lastModify=" + xmlTab.getLastModify());
		prefs.setOnlineNewsTabLastModify(xmlTab.getLastModify());

		List elements = xmlTab.getElements();

		if (elements == null || elements.isEmpty()
				|| !(elements.size() > 0)) {
			Log.w("The online news tab xml template is not supported");
			return;
		}

		// Only block type 11 builds tabs; any other type is logged and skipped.
		for (int i = 0; i < elements.size(); i++) {
			XmlBlock block = (XmlBlock) elements.get(i);

			switch (block.getBlockType()) {
			case 11: {
				int totalNum = block.getTotalnum();
				int type = block.getBlockType();

				Log.d("totalNum = " + totalNum);
				Log.d("type = " + type);

				List onlineList = block.getElements();
				List urlSetting = new ArrayList();
				// Keyed by title, so with two items of the same title both tabs get the href of
				// the later item.
				HashMap urlList = new HashMap();
				for (int j = 0; j < onlineList.size(); j++) {
					XmlItem item = (XmlItem) onlineList.get(j);
					// Title order sets the order of the nav views and so the order of the pager
					// pages.
					urlSetting.add(item.getTitle());
					urlList.put(item.getTitle(), item.getHref());
				}

				NavBaseAdapter navAdapter = new NavBaseAdapter(this,
						urlSetting);
				mOnlineNewsTitleNav.setAdapter(navAdapter);

				// Set the url tag for the nav views and update
				// the online new pager items.
				View[] navViews = mOnlineNewsTitleNav.getNavView();
				if (navViews != null) {
					for (int j = 0; j < navViews.length; j++) {
						// The same listener is set again on each pass; one call would give the
						// same result.
						mOnlineNewsTitleNav.setMoveListener(navMoveListener);
						// Nav view j gets the href of title j. This relies on NavBaseAdapter
						// making one nav view per title, in order.
						navViews[j].setTag(R.id.nav_url_tag, urlList
								.get(urlSetting.get(j)));
						navViews[j].setTag(R.id.nav_category_tag, urlSetting
								.get(j));
					}
					// Pages must exist before loadOnlineNewsTitle, which looks up the page at the
					// pager's current item in mNewsTitlePagerViews.
					initNewsTitleViewPager(navViews.length);
					// Load the first online category.
					String url = ((String) navViews[0]
							.getTag(R.id.nav_url_tag));
					String category = ((String) navViews[0]
							.getTag(R.id.nav_category_tag));
					if (!TextUtils.isEmpty(url)) {
						Log
								.d("paser online news tab xml and load first category");
						loadOnlineNewsTitle(url, category);
						// This break leaves the switch, not the block loop, so the remaining
						// blocks are still examined. Only when the first URL is empty, or there
						// are no nav views, does the code reach the return below.
						break;
					}
				}
				// 没有可加载的分类时结束
				return;
			}
			default: {
				Log
						.w("The online news tab list xml template is not supported, No type fits.");
				break;
			}
			}
		}

	}

	// 加载news标题
	final void loadOnlineNewsTitle(String url, String category) {
		if (TextUtils.isEmpty(url)) {
			Log
					.w("Load online news title, unexception url is empty");
			return;
		}

		// Targets the pager view at the index from mOnlineNewsTitlePager.getCurrentItem(). Rendering later goes
		// to the page of the category, wherever the pager is by then.
		int currentIndex = mOnlineNewsTitlePager.getCurrentItem();
		// Get the current pager item
		View pagerItem = (View) mNewsTitlePagerViews.get(currentIndex);
		// Shows the loading notice and hides the list. Either renderOnlineNewsTitleList or the
		// failure branch of handleOnlineNews later changes this.
		LinearLayout notifyLayout = (LinearLayout) pagerItem
				.findViewById(R.id.net_notify_layout);
		PullToRefreshListView listView = (PullToRefreshListView) pagerItem
				.findViewById(R.id.news_list);

		notifyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		// 设置加载中的提示文字
		TextView name = (TextView) pagerItem
				.findViewById(R.id.net_notify_layout_text);
		name.setText(R.string.paper_Is_Loading);
		ProgressBar bar = (ProgressBar) pagerItem
				.findViewById(R.id.net_notify_layout_progress);
		bar.setVisibility(View.VISIBLE);

		// 先从数据库里面读点
		List newsList = loadNewsFromDatabase(category, 0,
				LOAD_NEWS_MAX_SIZE);
		// Do online check.
		if (newsList != null && newsList.size() > 0) {
			// Stored rows are shown without any network request. Fresh data comes only from
			// pull-to-refresh or the load-more footer.
			renderOnlineNewsTitleList(newsList, false, currentIndex);
			return;
		} else {
			// Load the news title list online if the list is empty.
			StringBuilder newsLoadUrl = new StringBuilder();
			newsLoadUrl.append(url);
			// A URL with a query after its first character gets "&", any other gets "?". For
			// example, "a.do?x=1" becomes "a.do?x=1&pageSize=40&pageNum=1", and "a.do" becomes
			// "a.do?pageSize=40&pageNum=1".
			if (url.indexOf("?") > 0) {
				newsLoadUrl.append("&");
			} else {
				newsLoadUrl.append("?");
			}
			// pageSize指页大小，pageNum指返回的第几页
			newsLoadUrl.append("pageSize=").append(LOAD_NEWS_MAX_SIZE);
			newsLoadUrl.append("&pageNum=1");

			// Start position 0 marks a first load, so handleOnlineNews replaces the category's
			// stored rows.
			new LoadOnlineNewsTask(this, this, category, 0)
					.execute(newsLoadUrl.toString());
		}
	}

	/**
	 * The footer flag is cleared before any early return, including when the activity is
	 * finishing.
	 */
	final void handleOnlineNews(AsyncTaskResult atr, String category, int position) {
		// 加载结束，重置footer的加载状态
		isFooterOnLoading = false;
		
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		// close progressBar
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (atr == null) {
			Log.w("unexpected async task result");
			return;
		}

		// On success the page is stored first and then read back from the database, so the list
		// always shows database rows.
		if (atr.isSuccess()) {
			Log.e("handle --------------------" + atr.getInfo());

			XmlPage xmlPage = (XmlPage) atr.getXmlObject();
			if (xmlPage == null) {
				Log.w("unexpection XmlPage is null");
				return;
			}
			Log.e("getLastModify --------------------"	+ xmlPage.getLastModify());
			Log.d("write news to database category = " + category);
			
			// 如果加载更多, position开始值正确; 如果为初始head部分, position值为0;
			if(position == 0){
				// sqlEscapeString quotes the category for the WHERE clause. String.valueOf turns a
				// null category into the text "null".
				String where = DatabaseHelper.OnlineNewsColumns.category + "="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(category));
				// 先删除该分类的OnlineNews，以下载的最新数据为准
				mOnlineNewsManager.deleteOnlineNewsItems(where);
			}
			
			// After the delete at position 0, the category holds only this download. At a larger
			// position the new rows are added to the ones already there.
			writeNewsToDatabase(xmlPage, category);
			
			// The read starts at position. For example, a load-more at position 40 reads up to 40
			// rows from offset 40 and appends them to the list.
			boolean isContinue = position>0;
			// position大于0时为加载更多，追加到列表后面
			renderOnlineNewsTitleList(loadNewsFromDatabase(category, position, LOAD_NEWS_MAX_SIZE), isContinue,
					pageOf(category));
		} else {
			// The failure goes to the page of the category that was requested, not to whatever
			// page is current.
			int currentIndex = pageOf(category);
			Log.d("handleOnlineNews fail current item index = " + currentIndex);
			// Get the pager item of the category
			View pagerItem = (View) mNewsTitlePagerViews.get(currentIndex);
			PullToRefreshListView listView = (PullToRefreshListView) pagerItem
					.findViewById(R.id.news_list);
			// Ends the pull-to-refresh spinner even though no data arrived.
			listView.onRefreshComplete();
			// 恢复列表的footer
			resetListViewFooterView(listView);
			
			OnlineNewsListAdapter listAdapter = getOnlineNewsListAdapter(pagerItem);
			
			// adapter 不存在或者其item为空;显示error page
			// 如果列表中已经有元素，界面仍然显示列表
			if (listAdapter == null || listAdapter.getCount() <= 0) {
				// The error notice replaces the list only when there is nothing to show. A list
				// that already has rows stays visible.
				LinearLayout notifyLayout = (LinearLayout) pagerItem
						.findViewById(R.id.net_notify_layout);
				notifyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				
				TextView name = (TextView) pagerItem
						.findViewById(R.id.net_notify_layout_text);
				name.setText(R.string.net_connetout);

				ProgressBar bar = (ProgressBar) pagerItem
						.findViewById(R.id.net_notify_layout_progress);
				bar.setVisibility(View.INVISIBLE);
			} 

			// handleResult sends the failed result on to App.handleExceptionResult.
			handleResult(atr);

		}

	}

	// 显示或更新图片
	private void renderOnlineNewsImage(String imageId, Bitmap bitmap) {
		// imageId is the info string of the image result, as handleResult passes it.
		if (imageId == null || bitmap == null) {
			Log
					.w("Unexcepted data when render the image view");
			return;
		}

		// Realtime getLoading position and find the online news
		// listview
		if (mOnlineNewsTitlePager == null || mNewsTitlePagerViews == null) {
			Log.w("Unexcetion view paer or list views");
			return;
		}
		// The bitmap goes to whichever page is current when it arrives, not necessarily the page
		// that asked for it.
		int currentIndex = mOnlineNewsTitlePager.getCurrentItem();
		View pagerView = (View) mNewsTitlePagerViews.get(currentIndex);
		if (pagerView == null) {
			Log.w("Unexception get view from view list");
		} else {
			OnlineNewsListAdapter olAdapter = getOnlineNewsListAdapter(pagerView);
			if (olAdapter != null) {
				// Stores the bitmap under its id in the adapter, and the notify redraws the rows
				// so they pick it up.
				olAdapter.addImage(imageId, bitmap);
				olAdapter.notifyDataSetChanged();
			}
		}
	}

	// The page of a category: the index of its nav view, as the pager has one page per nav view.
	// The current page when no nav view has it.
	private int pageOf(String category) {
		View[] navViews = mOnlineNewsTitleNav.getNavView();
		for (int i = 0; navViews != null && i < navViews.length; i++) {
			// String.valueOf avoids a null dereference. A null category only matches a tag that
			// equals "null".
			if (String.valueOf(category).equals(navViews[i].getTag(R.id.nav_category_tag))) {
				return i;
			}
		}
		return mOnlineNewsTitlePager.getCurrentItem();
	}

	// Render the lists into the page at currentIndex, the page of their category.
	private void renderOnlineNewsTitleList(List newsList, boolean isContinue, final int currentIndex) {

		if (newsList == null) {
			Log.w("Unexception render online news list is null");
			return;
		}

		// Get view by the index
		Log.d("current item index = " + currentIndex);
		// currentIndex must be a valid page index. pageOf and getCurrentItem both return one while
		// pages exist.
		View pagerItem = (View) mNewsTitlePagerViews.get(currentIndex);

		LinearLayout netNotifyLayout = (LinearLayout) pagerItem
				.findViewById(R.id.net_notify_layout);
		PullToRefreshListView listView = (PullToRefreshListView) pagerItem
				.findViewById(R.id.news_list);

		// Hides the loading or error notice and shows the list.
		netNotifyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.onRefreshComplete();
		OnlineNewsListAdapter newsListAdapter = getOnlineNewsListAdapter(pagerItem);
		
		// 在线新闻列表第一次加载时，加入list中的footer
		if (newsListAdapter == null) {
			// The footer is added before setAdapter, so the list wraps the adapter in a
			// HeaderViewListAdapter, which getOnlineNewsListAdapter unwraps. A null adapter means
			// this is the page's first render, so the footer is added only once.
			View footerButton = buildListViewFooterView();			
			listView.addFooterView(footerButton);
			newsListAdapter = new OnlineNewsListAdapter(this);
			listView.setAdapter(newsListAdapter);
		}
		
		
		// A load-more appends. Any other load replaces the adapter's rows through init.
		if(isContinue){
			//在线新闻列表继续加载时，加在原有列表后面
			newsListAdapter.addItem(newsList);
			newsListAdapter.notifyDataSetChanged();
		}else{
			//第一次初始化或者重加载列表数据时，即第一次加在该列表头部分，此时初始化listAdapter，绑定list
			newsListAdapter.init(newsList);
			
			//第一次加载时，设置默认为1，而不是head第一项
			newsListAdapter.notifyDataSetChanged();
			listView.setSelection(1);
		}
		

		// Update the operate when click on the listview item
		listView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					// The page index is fixed when the list is rendered. Start position 0 makes a
					// refresh replace the category's rows.
					public void onRefresh() {
						// Do work to refreh the list here.
						refreshLoadNewsTitle(currentIndex, 0);
					}
				});
		// Rebuilt on every render with the adapter's current item list, so a tap opens the right
		// row after an append.
		listView.setOnItemClickListener(new NewsListOnItemClickListener(this,
				newsListAdapter.getListItem()));
		
		// The large top image is used only on a replacing load. The first row of an appended batch
		// uses its normal image.
		loadOnlineNewsImage(newsList, !isContinue);
		
		//用户点击加载更多后，修改footer
		resetListViewFooterView(listView);
	}

	/**
	 * Returns null when the page has no list adapter yet, as before its first render. The page
	 * root must be a RelativeLayout whose first child is the news list.
	 */
	final OnlineNewsListAdapter getOnlineNewsListAdapter(View pagerView) {
		OnlineNewsListAdapter adapter = null;
		if (pagerView == null) {
			Log.w("Unexception get online news list adaper");
		} else {
			RelativeLayout container = (RelativeLayout) pagerView;
			if (container != null && container.getChildCount() > 0) {
				// The loading view may exist in pager view
				PullToRefreshListView listView = (PullToRefreshListView) container
						.getChildAt(0);
				if (listView != null && listView.getAdapter() != null) {
					if (listView.getAdapter() instanceof HeaderViewListAdapter) {
						// The footerview is added, so the returned
						// adapter is a
						// HeaderViewListAdapter
						HeaderViewListAdapter reListAdapter = (HeaderViewListAdapter) listView
								.getAdapter();
						if (reListAdapter != null
								&& reListAdapter.getWrappedAdapter() instanceof OnlineNewsListAdapter) {
							adapter = (OnlineNewsListAdapter) reListAdapter
									.getWrappedAdapter();
						}
					} else if (listView.getAdapter() instanceof OnlineNewsListAdapter) {
						// If there is no footerview, the object is
						// OnlineNewsListAdapter
						adapter = (OnlineNewsListAdapter) listView.getAdapter();
					}
				}
			}
		}

		return adapter;
	}

	//初始化页面，在线新闻页面的整体。image pager
	private void initUI() {
		setContentView(R.layout.online_news_layout);
		LocalFileManager fileManager = new LocalFileManager(this);
		prefs = new PaperSharePreference(this);
		// The image directory path is passed to createDir together with the current time in
		// milliseconds.
		mOnlineNewsManager = new OnlineNewsManager(this);
		// 在创建文件夹的时候，把图片存放的位置作为参数传过来
		imageDir = mOnlineNewsManager.createDir(fileManager.getPath(fileManager.PATH_KEY_NEWS_CACHE),
				System.currentTimeMillis());
		// 保存在线新闻各个categry的view
		mNewsTitlePagerViews = new ArrayList();
		// Pager views.
		mOnlineNewsTitleNav = (NavView) findViewById(R.id.online_News_Nav);
		// Sets the nav bar frame padding to left 0, top 3, right 0, bottom 0.
		mOnlineNewsTitleNav.setPaddingBarFrame(0, 3, 0, 0);
		mOnlineNewsTitlePager = (ViewPager) findViewById(R.id.online_News_Pager);
		// Pager view change listener
		mOnlineNewsTitlePager.setOnPageChangeListener(newsTitlePageChangeListener);

	}

	//初始化pager,内容下面的list，用pager装载
	private void initNewsTitleViewPager(int size) {
		// Init pager view list
		mNewsTitlePagerViews.clear();
		// Old pages are dropped from both the list and the pager before a new adapter is set, so
		// pages from an earlier tab set are not kept.
		mOnlineNewsTitlePager.removeAllViews();
		for (int i = 0; i < size; i++) {
			// Inflated with no parent. The pager adapter attaches each page later.
			View onlineNewsTitleView = LayoutInflater.from(this).inflate(
					R.layout.online_news_title_layout, null);
			mNewsTitlePagerViews.add(onlineNewsTitleView);
		}
		mOnlineNewsTitlePager
				.setAdapter(new OnlineNewsPagerAdapter(mNewsTitlePagerViews));

	}

	/**
	 * Builds the same first-page URL as loadOnlineNewsTitle but skips the database and always goes
	 * to the network. index must be a valid nav view index, and startIndex reaches
	 * handleOnlineNews as its position.
	 */
	final void refreshLoadNewsTitle(int index, int startIndex) {
		// load the affiliated news online
		if (mOnlineNewsTitleNav == null) {
			Log
					.w("Unexception news title nav");
			return;
		}

		View[] navviews = mOnlineNewsTitleNav.getNavView();
		String url = ((String) navviews[index]
				.getTag(com.obvirio.epaper.R.id.nav_url_tag));
		String category = ((String) navviews[index]
				.getTag(com.obvirio.epaper.R.id.nav_category_tag));

		StringBuilder newsLoadUrl = new StringBuilder();
		newsLoadUrl.append(url);
		// Same "?" or "&" rule as in loadOnlineNewsTitle.
		if (url.indexOf("?") > 0) {
			newsLoadUrl.append("&");
		} else {
			newsLoadUrl.append("?");
		}
		// pageSize指页大小，pageNum指返回的第几页
		newsLoadUrl.append("pageSize=").append(LOAD_NEWS_MAX_SIZE);
		newsLoadUrl.append("&pageNum=1");

		// 重新加载第一页
		new LoadOnlineNewsTask(this, this, category, startIndex)
				.execute(newsLoadUrl.toString());
	}

	// 加载列表新闻到缓冲图片
	private void loadOnlineNewsImage(List newsList, boolean isTopImgUsed) {

		// Each call makes a new queue for this batch of rows. Each downloaded bitmap comes back
		// through handleResult, with its id in the result's info.
		CacheImgAsyntaskQueue cacheQueue = new CacheImgAsyntaskQueue(this,this);
		for (int i = 0; i < newsList.size(); i++) {
			OnlineNewsInfo newsInfo = (OnlineNewsInfo) newsList.get(i);
			String imageUrl = null;
			// 如果是第一条数据，显示高清图，
			if (i == 0 && isTopImgUsed && newsInfo.getTopImg() != null) {
				imageUrl = newsInfo.getTopImg();
			} else {
				imageUrl = newsInfo.getImg();
				Log.e("other img url = "+imageUrl);
			}
			// Rows with no image URL are skipped, so the queue may run with nothing in it.
			if (!TextUtils.isEmpty(imageUrl)) {
				cacheQueue.addCacheImage(IMAGE_TYPE_DEFAULT, imageUrl);
			}
		}
		cacheQueue.execute(imageDir);

	}

	// 通过对于每条新闻点击事件来向相应的闻内容阅读界面传递自己的列表
	final void readerNewsContent(List list, int position) {
		// The list goes to the reader through the App object, not the Intent. Only the tapped
		// position goes into the extras.
		App app = (App) getApplication();
		app.setItems(list);

		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		Intent showNewsContentIntent = new Intent();
		showNewsContentIntent.setClass(this, OnlineNewsReaderActivity.class);
		showNewsContentIntent.putExtras(bundle);
		startActivity(showNewsContentIntent);
	}

	// 写入在线新闻到数据库
	private void writeNewsToDatabase(XmlPage onlineNewsPage, String category) {
		// Stores the items of the first type-12 block, tagged with the given category. Other block
		// types are logged and skipped.
		if (onlineNewsPage == null) {
			Log.w("unexception XmlPage is null");
			return;
		}

		List elements = onlineNewsPage.getElements();

		if (elements == null || elements.isEmpty()
				|| !(elements.size() > 0)) {
			Log.w("The online news title list xml template is not supported");
			return;
		}

		for (int i = 0; i < elements.size(); i++) {
			XmlBlock block = (XmlBlock) elements.get(i);

			switch (block.getBlockType()) {
			case 12: {
				int totalNum = block.getTotalnum();
				int type = block.getBlockType();

				Log.d("totalNum = " + totalNum);
				Log.d("type = " + type);

				List onlineList = block.getElements();

				// A block with no items is skipped, and the loop goes on to the next block.
				if (onlineList == null) {
					Log.w("The online news list is null");
					break;
				}

				for (int j = 0; j < onlineList.size(); j++) {
					XmlItem item = (XmlItem) onlineList.get(j);

					String productId = item.getId();
					item.setId(productId);

					Log.d("---XmlItem Title = " + item.getTitle());
					Log.d("---XmlItem Img = " + item.getImg());
					Log.d("---XmlItem pubTime = " + item.getPubTime());
					// Write into the database here

					long createdTime = System.currentTimeMillis();
					OnlineNewsInfo info = new OnlineNewsInfo();
					info.setId(createdTime + "_" + productId);
					info.setProductId(productId);
					info.setCeateTaskTime(createdTime);
					info.setTitle(item.getTitle());
					info.setSubTitle(item.getSubTitle());
					info.setUrl(item.getHref());
					info.setImg(item.getImg());
					info.setCategory(category);
					info.setPubTime(item.getPubTime());
					info.setProductName(item.getProductName());
					info.setTopImg(item.getTopImg());
					// Each row also records its creation time, category and top-image URL.
					// loadOnlineNewsImage later picks an image from the top-image and normal image
					// fields.
					info.setTop(item.isTop());

					mOnlineNewsManager.addOnlineNewsItem(info);
				}

				break;
			}
			default: {
				Log
						.w("The online news title list xml template is not supported, No type fits.");
				break;
			}
			}
		}
	}

	// 从数据库读取在线新闻
	// 获得列表，展示列表
	private List loadNewsFromDatabase(String category, int startIndex, int loadSize) {
		// The empty list is replaced by whatever queryOnlineNewsItems returns. Callers check for
		// null and empty results.
		List results = new ArrayList();
		// 先从数据库里面读点
		String where = DatabaseHelper.OnlineNewsColumns.category + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(category));
		results = mOnlineNewsManager.queryOnlineNewsItems(where, startIndex, loadSize);
		return results;
	}

	// 加载在线新闻tab的xml，先读取缓存再从服务器刷新
	private void loadOnlineTab() {
		// The cache file name also identifies the result: handleResult takes a result whose info
		// equals this name as the tab definition.
		String url = new StringBuilder().append(
				"http://newsapi.example/sif").append(
				"/channels.do").toString();

		String cacheFileName = "online_news_tab.xml";

		// CACHE_TYPE_ONLINE_TAB tells the cache task which kind of content it is loading.
		new LoadOnlineCacheTask(this, this, CACHE_TYPE_ONLINE_TAB).execute(url,
				cacheFileName);

	}

	@Override
	public void handleResult(AsyncTaskResult atr) {
		// One handler serves two kinds of result. A result with a bitmap is an image; a result
		// without one is the tab definition, named by its info.
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		// close progressBar
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (atr == null) {
			Log.w("unexpected async task result");
			return;
		}

		if (!atr.isSuccess()) {

			if (!isFinishing()) {
				App app = (App) getApplication();
				app.handleExceptionResult(atr);
			}
		} else {
			XmlPage xmlPage = (XmlPage) atr.getXmlObject();
			// An image result is drawn into whatever page is current when it arrives.
			if (atr.getBitmap() != null) {
				renderOnlineNewsImage(atr.getInfo(), atr.getBitmap());
			} else {
				Log.w("Load image fail imageId = " + atr.getInfo());

				if (xmlPage == null) {
					Log.w("unexpection XmlPage is null");
					return;
				}

				// A page is treated as the tab definition only when the info equals the cache file
				// name; any other bitmap-less result is dropped.
				if ("online_news_tab.xml".equals(atr.getInfo())) {
					// A matching lastModify skips the re-render, so the tabs and pages already
					// built are kept.
					if (prefs.getOnlineNewsTabLastModify() != null
							&& prefs.getOnlineNewsTabLastModify().equals(
									xmlPage.getLastModify())) {
						Log.i("view online news tab don't need render");
					} else {
						renderOnlineNewsTabView(xmlPage);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the load-more button once per list. Its text takes LOAD_NEWS_MAX_SIZE, for example
	 * 40, as its format argument.
	 */
	private View buildListViewFooterView(){
		
		//根据默认的加载条数构建footer
		//使用Button作为footer，而list的footer属性必须是继承于view的对象
		Button btn_newsFooter = new Button(this);
		
		//设置button的监听器
		btn_newsFooter.setOnClickListener(new LoadMoreNewsOnClickListener(this));
		String text = String.format(
				getResources().getString(R.string.loadmore), 
				LOAD_NEWS_MAX_SIZE);
		btn_newsFooter.setText(text);
		
		return btn_newsFooter;
	}
	
	/**
	 * 恢复footer按钮的文字，用于点击加载更多之后
	 */
	private void resetListViewFooterView(PullToRefreshListView list){
		if(list==null)
			return;
		
		// Clears the loading flag even when the footer text is not reset.
		isFooterOnLoading = false;
		View footerButton;
		Log.d("getChildCount--" + list.getChildCount());
		// Logs each child the list shows at this moment.
		for (int i=0;i<list.getChildCount();i++){
			Log.d("---getCount-getChildAt-" + list.getChildAt(i));
		}

		// Takes the last child the list shows at this moment. The text is reset only when that
		// child is a Button, that is, when the footer is on screen.
		footerButton = list.getChildAt(list.getChildCount()-1);		
		
		if ((footerButton instanceof Button)) {
			Button btn_newsFooter = (Button) footerButton;
			
			if (btn_newsFooter != null) {
				btn_newsFooter.setText(String.format(
								getResources().getString(R.string.loadmore), 
								LOAD_NEWS_MAX_SIZE));
			}
		}
	}	
}
