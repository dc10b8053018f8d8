/*
 * Opens a downloaded magazine file, builds its page list in the background and shows it as a
 * swipeable pager with a contents list that can be toggled. onCreate checks the file and starts
 * LoadMagazineTask. The task fills the shared page and category lists and stores the parser, and
 * only onPostExecute turns them into adapters on the UI thread. The menu key acts only once
 * adapters exist. exitReader writes the current page's block id back through PaperShelfManager
 * before closing the parser, so onDestroy closes it only when exitReader never ran.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.a.a.a.BinaryBlockData;
import com.a.a.a.BlockData;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.MagReaderContentAdapter;
import com.obvirio.epaper.activities.adapter.MagReaderPagerAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xeb.XebParser;
import com.obvirio.epaper.xeb.provider.XebContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 杂志阅读器: the pages of a magazine (vType "1") are the image blocks its content table lists, in
 * order, swiped in a ViewPager. The menu key shows the contents, one row per category, and a
 * row jumps to the category's first page. Back saves the page's block id as the last-read
 * position.
 */
public class XebMagazineReaderActivity extends Activity {

	/**
	 * Read from the intent extra in onCreate; getLastReadPosition here holds a block id, not a
	 * pager index.
	 */
	private LocalPaperInfo mPaperInfo;
	/**
	 * Set by the loader even when loading stopped part way; exitReader closes and clears it, so a
	 * non-null value means the file is still open.
	 */
	XebParser mXebParser;
	private ViewPager mPager;
	private ListView mContentList;
	/**
	 * Block id (Integer) of each page.
	 */
	private List mPageIds = new ArrayList();
	/**
	 * mCategories, mIndexImgIds and mCategoryStartIdx are parallel: entry k of each describes the
	 * same contents row, and a row exists only for a category whose title matched a page.
	 */
	private List mCategories = new ArrayList();
	private List mIndexImgIds = new ArrayList();
	/**
	 * Pager index of each category's first page, which the contents adapter returns for a jump.
	 */
	private List mCategoryStartIdx = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mag_reader);
		mPager = (ViewPager) findViewById(R.id.mag_reader_pager);
		mContentList = (ListView) findViewById(R.id.mag_reader_content_list);
		mContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Jumps to the first page of the tapped category and hides the list, so the pager
				// under it is visible again.
				mPager.setCurrentItem(((MagReaderContentAdapter) parent.getAdapter()).getCategoryStartIdx(position));
				mContentList.setVisibility(View.GONE);
			}
		});

		// The caller must pass the paper under key_read_paper; an intent without extras throws
		// here.
		mPaperInfo = (LocalPaperInfo) getIntent().getExtras().getSerializable("key_read_paper");
		// A missing file ends the activity before any loading; the return keeps the task from
		// starting.
		if (!FileUtil.isExist(mPaperInfo.getFilePath())) {
			ToastUtil.ToastShort(getBaseContext(), R.string.reader_file_missing);
			finish();
			return;
		}
		new PaperShelfManager(this).readPaper(mPaperInfo);
		// The page lists stay empty until the task finishes, so the menu key is ignored until
		// then.
		new LoadMagazineTask().execute();
	}

	/**
	 * Reads the content table and caches every page and index picture.
	 */
	class LoadMagazineTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pDialog;

		LoadMagazineTask() {
			pDialog = new ProgressDialog(XebMagazineReaderActivity.this);
			pDialog.setMessage(getResources().getString(R.string.msg_loading_wait));
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// init and all block reads run here, off the UI thread.
			XebParser parser = new XebParser(XebMagazineReaderActivity.this, mPaperInfo);
			try {
				parser.init();
				// The content table must be a binary block; any other kind ends the load with no
				// pages.
				BlockData table = parser.loadBlockData(parser.loadContentTableBlockInfo());
				if (!(table instanceof BinaryBlockData)) {
					return Boolean.FALSE;
				}
				DefaultHtmlFetcherImpl fetcher = new DefaultHtmlFetcherImpl();
				// The table bytes are decoded as GBK before the navigation nodes, category names
				// and index image ids are read from them.
				fetcher.init(table.getData(), "GBK");
				List nodes = fetcher.fetch();
				List categories = fetcher.getCategoryList();
				Map indexImgIds = fetcher.getIndexImgIdList();
				// Each navigation node is one page, in table order; its block is written to the
				// cache so the pager can load it as a file.
				for (int i = 0; i < nodes.size(); i++) {
					XebNaviNode node = (XebNaviNode) nodes.get(i);
					parser.saveCacheBlock(parser.getBlockInfo(node.getBlockId()));
					mPageIds.add(Integer.valueOf(node.getBlockId()));
				}
				// A category starts at the first node whose title equals its name: titles [A, x,
				// B] with categories [A, B] give start indexes 0 and 2. A category with no such
				// node gets no row.
				for (int c = 0; c < categories.size(); c++) {
					String category = (String) categories.get(c);
					for (int i = 0; i < nodes.size(); i++) {
						if (category.equals(((XebNaviNode) nodes.get(i)).getTitle())) {
							String imgId = (String) indexImgIds.get(category);
							if (imgId != null) {
								// Caches the category's index picture; a non-numeric id throws
								// NumberFormatException, and the outer catch ends the loop.
								parser.saveCacheBlock(parser.getBlockInfo(Integer.parseInt(imgId)));
							}
							mCategories.add(category);
							// A missing picture is stored as an empty string, keeping the three
							// lists the same length.
							mIndexImgIds.add(imgId == null ? "" : imgId);
							mCategoryStartIdx.add(Integer.valueOf(i));
							break;
						}
					}
				}
			} catch (Exception e) {
				// A failure part way keeps the pages already added: a failure on the third node
				// leaves two pages, and the load still counts as a success.
				Log.w("unexpected magazine file: " + e);
				e.printStackTrace();
			}
			mXebParser = parser;
			// Success means at least one page was read, whatever was thrown.
			return Boolean.valueOf(!mPageIds.isEmpty());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			// If the activity was closed during the load, no views are set up.
			if (isFinishing()) {
				return;
			}
			if (!result.booleanValue()) {
				ToastUtil.ToastLong(XebMagazineReaderActivity.this, R.string.reader_toc_error);
				// With no pages, exitReader skips the position update because the list is empty.
				exitReader();
				return;
			}
			String cachePath = mXebParser.getCachePath();
			List urls = new ArrayList();
			for (int i = 0; i < mPageIds.size(); i++) {
				urls.add("file://" + cachePath + mPageIds.get(i));
			}
			mPager.setAdapter(new MagReaderPagerAdapter(XebMagazineReaderActivity.this, urls));
			mContentList.setAdapter(new MagReaderContentAdapter(XebMagazineReaderActivity.this, mCategories,
					mIndexImgIds, mCategoryStartIdx, XebContentProvider.BASE_URI + cachePath));
			// indexOf returns -1 for an unknown id and 0 for the first page. Both leave the pager
			// on its default first page, so only positive indexes are set.
			int last = mPageIds.indexOf(Integer.valueOf(mPaperInfo.getLastReadPosition()));
			if (last > 0) {
				mPager.setCurrentItem(last);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The adapter is set only after a successful load, so the key does nothing while loading
		// or after a failed load.
		if (keyCode == KeyEvent.KEYCODE_MENU && mContentList.getAdapter() != null) {
			mContentList.setVisibility(mContentList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the contents list; only a second press leaves the reader.
		if (mContentList.getVisibility() == View.VISIBLE) {
			mContentList.setVisibility(View.GONE);
			return;
		}
		exitReader();
	}

	/**
	 * Saves the shown page as the last-read position and closes the file.
	 */
	private void exitReader() {
		if (mXebParser != null) {
			if (!mPageIds.isEmpty()) {
				// Stores the block id of the shown page, which onPostExecute maps back to a pager
				// index on the next open.
				new PaperShelfManager(this).updatePaperLastReadPosition(mPaperInfo,
						((Integer) mPageIds.get(mPager.getCurrentItem())).intValue());
			}
			mXebParser.close();
			// Cleared so that onDestroy does not close the parser a second time.
			mXebParser = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the file when the activity is destroyed without going through exitReader.
		if (mXebParser != null) {
			mXebParser.close();
		}
	}
}
