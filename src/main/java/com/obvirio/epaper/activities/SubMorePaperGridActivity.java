/*
 * Shows a grid of categories built from a page XML, starting from the url in the launching
 * intent's extras. onCreate builds the UI and a title-to-icon map, then starts LoadMoreXml, which
 * renders the cached page through renderGridView and may start a refresh whose result arrives in
 * handleResult. prefs is created in initUI before initData runs, because the load task reads it.
 * Tapping a grid item opens ViewOnlinePaperActivity for that item's link.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.MorePaperGridAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubMorePaperGridActivity extends Activity implements
		IAsyncTaskHandler {

	private GridView mMorepaperGridView;

	// 图片资源集合
	private Map imgMap;

	/**
	 * Created by LoadMoreXml only when it is asked to show progress, so it can be null;
	 * handleResult checks for that before dismissing.
	 */
	ProgressDialog mProgressDialog;
	PaperSharePreference prefs;

	private AdapterView.OnItemClickListener mMorePaperOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			XmlItem xmlItem = (XmlItem) parent.getAdapter().getItem(position);
			enterMoreNext(xmlItem);
		}
	};

	final void enterMoreNext(XmlItem item) {
		if (null != item) {
			String url = item.getHref();
			// The cache name is more_child_ plus the text after the last slash. For example, an
			// href of a/b/list.xml gives more_child_list.xml, and an href with no slash uses the
			// whole href.
			String cache = "more_child_"
					+ url.substring(url.lastIndexOf("/") + 1);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putBoolean("disable", true);
			bundle.putString("cache", cache);
			bundle.putString("title", item.getTitle());
			Intent intent = new Intent(this, ViewOnlinePaperActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 初始化报纸订阅、期刊、资料分栏
	 */
	private void initData(String url) {
		new LoadMoreXml(this, getParent(), true).execute(url);
	}

	/**
	 * 页面初始化
	 */
	private void initUI() {
		setContentView(R.layout.more);
		mMorepaperGridView = (GridView) findViewById(R.id.GridView_morepaper);
		mMorepaperGridView.setOnItemClickListener(mMorePaperOnItemClickListener);
		prefs = new PaperSharePreference(this);

		imgMap = new HashMap();
		imgMap.put("综合", R.drawable.cont_more_32);
		imgMap.put("地方", R.drawable.ic_local);
		imgMap.put("财经", R.drawable.ic_fin);
		imgMap.put("娱体", R.drawable.ic_res);
		imgMap.put("科教", R.drawable.ic_sci);
		imgMap.put("文卫", R.drawable.ic_cul);
		// renderGridView also uses 0 for titles that are missing from this map, so this entry
		// behaves the same as an unknown title.
		imgMap.put("其他", 0);
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		initData(url);
	}

	/**
	 * 渲染订阅、期刊、资料分类模版
	 * @param xmlPage
	 */
	final void renderGridView(final XmlPage xmlPage) {
		if (null == xmlPage) {
			return;
		}
		List blockList = xmlPage.getElements();
		if (null != blockList && !blockList.isEmpty() && blockList.size() > 0) {

			for (int i = 0; i < blockList.size(); i++) {

				XmlBlock xmlBlock = (XmlBlock) (blockList.get(i));

				int subType = xmlBlock.getBlockType();

				// 10 is the grid module block type
				if (10 == subType) {

					// Reads exactly getNum() items, so the declared count must not exceed the size
					// of the item list, or get throws IndexOutOfBoundsException.
					final int itemSize = xmlBlock.getNum();
					List itemList = xmlBlock.getElements();
					final List<XmlItem> morePaperItems = new ArrayList<XmlItem>();
					ArrayList imgIds = new ArrayList();
					for (int j = 0; j < itemSize; j++) {

						XmlItem xmlItem = (XmlItem) itemList.get(j);
						XmlText xmlText = (XmlText) xmlItem.getElements()
								.get(0);
						String title = xmlText.getText();
						// The shown title is the first text child followed by the item count in
						// brackets, so 财经 with num 12 becomes 财经(12). The icon lookup below still
						// uses the bare title.
						xmlItem.setTitle(new StringBuilder(title).append("(")
								.append(xmlItem.getNum()).append(")")
								.toString());
						morePaperItems.add(xmlItem);

						// imgIds holds one drawable id per item, in the same order as
						// morePaperItems.
						Integer imgId = (Integer) imgMap.get(title);
						if (null != imgId) {
							imgIds.add(imgId);
						} else {
							imgIds.add(0);
						}
					}
					MorePaperGridAdapter moreAdapter = new MorePaperGridAdapter(
							SubMorePaperGridActivity.this, morePaperItems, imgIds);
					// Each type-10 block replaces the adapter, so when several are present only
					// the last one stays visible.
					mMorepaperGridView.setAdapter(moreAdapter);
				}
			}

		} else {
			Log.w("The more subscribe category list xml template is not supported");
		}
	}

	/**
	 * Dismisses the dialog, then renders a successful page and copies the stand-tab last-modify
	 * value into the more version. The next LoadMoreXml run then skips the refresh as long as the
	 * two values stay equal. Failures go to App.handleExceptionResult unless the activity is
	 * finishing.
	 */
	public void handleResult(AsyncTaskResult result) {
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		}

		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (null == result) {
			return;
		}
		if (result.isSuccess()) {
			Log.e("handle --------------------");
			renderGridView((XmlPage) result.getXmlObject());
			prefs.setMoreVer(prefs.getStandTabLastModify());
		} else {
			if (isFinishing()) {
				return;
			}
			((App) getApplication()).handleExceptionResult(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
}
