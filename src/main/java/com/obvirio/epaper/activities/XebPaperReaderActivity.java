/*
 * Shows one stored paper whose parser splits it into numbered blocks: type 5 is the cover image,
 * type 6 the table of contents and type 0 an article page. onCreate checks that the file exists,
 * records the paper as read, builds the contents views and starts the loading task. From then on
 * every jump (category list, photo grid, bookmark result, toolbar button) calls preCacheBlock and
 * then renderBlock. preCacheBlock decodes the cover, parses the contents or writes the block to
 * the parser's cache path, and renderBlock swaps mViewContainer between cover, contents and a flip
 * widget whose current, previous and next pages are web views. A completed flip makes the new
 * page's tagged block current and refills its neighbours, and back steps from article to contents
 * to exitReader, which saves the last block and closes the parser.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.a.a.a.BinaryBlockData;
import com.a.a.a.BlockData;
import com.a.a.a.BlockInfo;
import com.a.a.a.ImageBlockData;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.activities.adapter.NewsPhotoGridAdapter;
import com.obvirio.epaper.activities.adapter.NewsTitleListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.core.cache.BitmapCacheManagerImpl;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.html.DefaultHtmlFetcherImpl;
import com.obvirio.epaper.html.XebNaviNode;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.SkinManager;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.FlipPageWidget;
import com.obvirio.epaper.widget.IFlipWidgetListener;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xeb.XebInteractive;
import com.obvirio.epaper.xeb.XebParser;
import com.obvirio.epaper.xeb.XebUtil;
import com.obvirio.epaper.xeb.provider.XebContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WEB-XML阅读器
 */
public class XebPaperReaderActivity extends ReaderActivity implements
		IFlipWidgetListener {

	/**
	 * Compared with getClass().getSimpleName() of the switcher's current child to tell its two
	 * children apart: the flip widget of category lists, or the photo grid.
	 */
	private static final String FlipPageClassName = "FlipPageWidget";
	private static final String GridViewClassName = "GridView";
	/**
	 * One adapter per category shown in the top nav bar, in the same order as the nav items; sized
	 * in renderBlock and kept so recycle can free their bitmaps.
	 */
	private NewsTitleListAdapter[] mListAdapters = null;
	private NavView mTopNavbar;
	private ViewGroup mViewGroupContentTable;
	/**
	 * The paper from the launch intent; exitReader sets it to null after saving the read position,
	 * so later bookmark and forward actions only log.
	 */
	LocalPaperInfo mPaperInfo;
	/**
	 * Decoded once by preCacheBlock from the type 5 block; while it is null renderBlock shows no
	 * cover, and recycle frees it.
	 */
	Bitmap mCoverBitmap;
	/**
	 * Every navigation node parsed from the contents block; null until preCacheBlock handles the
	 * type 6 block, and initRadioButton exits the reader if it is still null.
	 */
	List mTotalNavList;
	XebParser mXebParser;
	/**
	 * The block on screen; set by renderBlock and onFlipCompleted, and back, bookmark, forward and
	 * flip decisions branch on its type.
	 */
	private BlockInfo mCurrentBlockInfo;
	private LayoutInflater mInflater;
	GestureDetector mCoverPageGestureDetector;
	private SkinManager mSkinManager;
	private List mCategoriesList; // 类别列表
	private PaperSharePreference prefs;
	/**
	 * Set once the nav bar and category lists are built, so coming back to the contents reuses
	 * them instead of adding the lists a second time.
	 */
	private boolean isContentLoaded = false;
	/**
	 * Maps a category name to the id, held as a string, of that category's index image block; read
	 * by addIndexListWithPic.
	 */
	private Map mIndexImgIdList;
	private boolean isForwardMode = false; // 长按转发
	private boolean isForwardClickMode = false; // 转发窗口模式
	GridView mGridViewContentTable;
	/**
	 * The task that opens the paper, cancelled at destroy with its loading dialog.
	 */
	InitXebReaderTask mInitTask;
	/**
	 * Flip widget holding one ListView per category, each tagged with its category name so the nav
	 * bar can snap to it by tag.
	 */
	FlipPageWidget mListViewContainer;
	private ViewSwitcher mSwitcherContentTable;
	RadioGroup mToolBarContentTable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch intent must carry a LocalPaperInfo under key_read_paper; nothing below runs
		// without it.
		mPaperInfo = (LocalPaperInfo) getIntent().getExtras().getSerializable(
				"key_read_paper");
		mFilePath = mPaperInfo.getFilePath();
		prefs = new PaperSharePreference(this);
		prefs.saveLastReadPaper(mPaperInfo.getMsgId());

		mSkinManager = new SkinManager(); // 皮肤管理器
		int skinId = mPaperInfo.getSkinId();
		// Skin ids outside 0 to 4 fall back to 0, so a stored 7 or -1 becomes 0.
		skinId = skinId >= 0 && skinId <= 4 ? skinId : 0;
		mSkinManager.setSkinId(skinId);

		ClipboardManager clipManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Emptied so that dispatchTouchEvent, which forwards any clipboard text after a long
		// press, does not pick up text copied before this screen opened.
		clipManager.setText("");

		// The views from initUI exist before the loading task starts; a missing file closes the
		// screen with a toast instead.
		if (FileUtil.isExist(mFilePath)) {
			readPaper();
			initUI();
			mInitTask = new InitXebReaderTask(this, this);
			mInitTask.execute();
		} else {
			ToastUtil.ToastShort(getBaseContext(), R.string.reader_file_missing);
			finish();
		}
	}

	/**
	 * Clears all notifications and hands the paper to PaperShelfManager.readPaper; does nothing
	 * when no paper info was given.
	 */
	private void readPaper() {
		if (mPaperInfo != null) {
			NotificationManagerImpl.getInstance(this).clearAllNotification();
			new PaperShelfManager(this).readPaper(mPaperInfo);
		}
	}

	/**
	 * Builds the contents screen once (tool group, a switcher holding the category flip widget and
	 * the photo grid, and the top nav bar), inflated without attaching; renderBlock attaches
	 * mViewGroupContentTable later.
	 */
	private void initUI() {

		initFlipPageHead();
		// Both this article widget and mListViewContainer report to the same IFlipWidgetListener
		// methods; onFlipStarted tells them apart through the switcher's current child.
		if (mFlipPageWidget != null)
			mFlipPageWidget.addListener(this);

		mViewGroupContentTable = (ViewGroup) LayoutInflater.from(XebPaperReaderActivity.this)
				.inflate(R.layout.reader_content_table, mViewContainer,
						false);
		mToolBarContentTable = (RadioGroup) mViewGroupContentTable
				.findViewById(R.id.layout_paper_content_tool_group);
		mSwitcherContentTable = (ViewSwitcher) mViewGroupContentTable
				.findViewById(R.id.layout_paper_tool_group_view_switcher);
		mListViewContainer = (FlipPageWidget) mSwitcherContentTable
				.findViewById(R.id.news_title_list_view_container);
		if (mListViewContainer != null) {
			mListViewContainer.addListener(this);

		}
		mGridViewContentTable = (GridView) mSwitcherContentTable
				.findViewById(R.id.paper_grid_view_layout);
		mGridViewContentTable.setOnItemClickListener(navPhotoClickListener);
		mTopNavbar = (NavView) mViewGroupContentTable
				.findViewById(R.id.content_table_navbar);
		mTopNavbar
				.setBackgroundResource(mSkinManager.getNavigationBarBgResId());
		mTopNavbar.setPadding(0, 3, 0, 0);
		mInflater = LayoutInflater.from(getBaseContext());
		// Detector for the cover image; onCoverPageTouchListener feeds it every touch on that
		// image.
		mCoverPageGestureDetector = new GestureDetector(
				new CoverPageGestureListener(this));

		// 计算工具栏字体大小
		float titleTextSize = (float) (0.045 * mConfigureManager
				.getWidthPixels() / mConfigureManager.getDensity());
		// Sizes are a fraction of the screen width in dp: for 720 pixels at density 2, titles get
		// 0.045*720/2 = 16.2sp and subtitles 0.03*720/2 = 10.8sp.
		float subTextSize = (float) (0.03 * mConfigureManager.getWidthPixels() / mConfigureManager
				.getDensity());
		// Only subtitles take the skin's text color; titles keep the layout's color.
		int textColor = getResources().getColor(
				mSkinManager.getMediaTypeTextColor());
		// cover button
		rbCover = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.rbCover);
		// All five tool buttons share toolBarClickHandler, which dispatches on the view id.
		rbCover.setOnClickListener(toolBarClickHandler);
		TextView coverTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.title_cover);
		TextView coverSubTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.sub_title_cover);
		coverTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		coverSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
		coverSubTitle.setTextColor(textColor);

		// photo button
		rbPhoto = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.rbPhoto);
		rbPhoto.setOnClickListener(toolBarClickHandler);
		TextView photoTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.title_photo);
		TextView photoSubTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.sub_title_photo);
		photoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		photoSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
		photoSubTitle.setTextColor(textColor);

		// sound button
		rbAudio = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.rbAudio);
		rbAudio.setOnClickListener(toolBarClickHandler);
		TextView soundTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.title_audio);
		TextView soundSubTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.sub_title_audio);
		soundTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		soundSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
		soundSubTitle.setTextColor(textColor);

		// video button
		rbVideo = (LinearLayout) mToolBarContentTable
				.findViewById(R.id.rbVideo);
		rbVideo.setOnClickListener(toolBarClickHandler);
		TextView videoTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.title_video);
		TextView videoSubTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.sub_title_video);
		videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		videoSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
		videoSubTitle.setTextColor(textColor);
		// help
		rbHelp = (LinearLayout) mToolBarContentTable.findViewById(R.id.rbHelp);
		rbHelp.setOnClickListener(toolBarClickHandler);
		TextView helpTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.title_help);
		TextView helpSubTitle = (TextView) mToolBarContentTable
				.findViewById(R.id.sub_title_help);
		helpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		helpSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
		helpSubTitle.setTextColor(textColor);
	}

	/**
	 * Header bar with the paper title shown above contents and articles; its text is 0.048 of the
	 * width in dp, e.g. 0.048*720/2 = 17.28sp.
	 */
	private void initFlipPageHead() {
		mFlipPageHead = LayoutInflater.from(this).inflate(
				R.layout.reader_flip_page_head, mViewContainer, false);
		mFlipPageHead.setBackgroundResource(mSkinManager
				.getHeadTitleBgResId());
		TextView tvTitle = (TextView) mFlipPageHead
				.findViewById(R.id.flip_page_head_title);
		float headTitleSize = (float) (0.048 * mConfigureManager
				.getWidthPixels() / mConfigureManager.getDensity());
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, headTitleSize);
		if (mPaperInfo != null) {
			tvTitle.setText(mPaperInfo.getPaperTitle());
		}
	}

	/**
	 * The five tool buttons of the contents screen; initRadioButton hides those whose media kind
	 * the paper lacks.
	 */
	private LinearLayout rbCover;
	private LinearLayout rbPhoto;
	private LinearLayout rbAudio;
	private LinearLayout rbVideo;
	private LinearLayout rbHelp;

	/**
	 * 目录报纸媒体列表按钮根据是否包含相应的媒体类型来设置相应的内容
	 */
	final void initRadioButton() {
		// Without the parsed contents the reader shows an error toast and exits.
		if (mTotalNavList == null) {
			ToastUtil.ToastLong(this, R.string.reader_toc_error);
			exitReader();
			Log.e("unexpect total nav list exception, exit xeb reader");
			return;
		}
		// 设置目录模式
		List types = new ArrayList();
		// Cover and help are always listed, so the branches below only look at p, v and a.
		types.add("c"); // 封面
		types.add("h"); // 帮助
		
		//图片
		if(mGridViewContentTable.getAdapter()==null){
			// Building the grid adapter caches and loads every photo block, so it is done only
			// while no adapter is set.
			mGridViewContentTable.setAdapter(genPhotoGridAdapter());	
		}
		if (mGridViewContentTable.getAdapter() != null
				&& mGridViewContentTable.getAdapter().getCount() > 0) {
			types.add("p");
		}
		
		//视频
		boolean hasVideo = false;
		// Video is detected by a node text ending in "|视频" after trimming; the audio loop below
		// checks "|音频" without trimming.
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getText().trim().endsWith("|视频")) {
				hasVideo = true;
				break;
			}
		}
		if (hasVideo) {
			types.add("v");
		}

		
		//音频
		boolean hasAudio = false;
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getText().endsWith("|音频")) {
				hasAudio = true;
				break;
			}
		}
		if (hasAudio) {
			types.add("a");
		}
				
		
		//列出所有可能的组合，隐藏不存在的媒体按钮并设置其余按钮的背景
		if(types.contains("v") && types.contains("p") && !types.contains("a")){//无audio 有video，photo 模式
			rbAudio.setVisibility(View.GONE);
			rbPhoto.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbVideo.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
		}else if(types.contains("v") && !types.contains("p") && types.contains("a")){//无photo 有video，audio 模式
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbVideo.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
		}else if(!types.contains("v") && types.contains("p") && types.contains("a")){//无video 有photo，audio 模式
			rbVideo.setVisibility(View.GONE);
			rbPhoto.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbAudio.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(4)));
		}else if(types.contains("v") && !types.contains("p") && !types.contains("a")){//无photo，audio 有video 模式
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);
			rbVideo.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
		}else if(types.contains("p") && !types.contains("v") && !types.contains("a")){//无audio，video 有photo 模式
			rbVideo.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);
			rbPhoto.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
		}else if(types.contains("a") && !types.contains("v") && !types.contains("p")){//无video，photo 有audio 模式
			rbVideo.setVisibility(View.GONE);
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(3)));
		}else if(!types.contains("p") && !types.contains("v") && !types.contains("a")){//无photo，video，audio
			rbVideo.setVisibility(View.GONE);
			rbPhoto.setVisibility(View.GONE);
			rbAudio.setVisibility(View.GONE);
			TextView coverTitle = (TextView) mToolBarContentTable
					.findViewById(R.id.title_cover);
			// With only two buttons left, both titles are replaced by longer labels.
			coverTitle.setText("本期封面");
			rbCover.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(2)));
			
			TextView helpTitle = (TextView) mToolBarContentTable
					.findViewById(R.id.title_help);
			helpTitle.setText("使用帮助");
			rbHelp.setBackgroundDrawable(getResources().getDrawable(mSkinManager.getMediaTypeSelector(2)));
		}

	}

	/**
	 * Opens SubInteractInfoActivity with the item's aid as the topic id; a null item does nothing.
	 */
	final void viewInteractive(XebInteractive interactive) {
		if (interactive == null)
			return;

		InteractiveTopic interactiveInfo = new InteractiveTopic();
		interactiveInfo.setTopicId(interactive.getAid());

		Intent intent = new Intent(this, SubInteractInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_interact_topic_info", interactiveInfo);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Maps the font setting to a WebView size: entry 0 of fonts_setting gives LARGEST, entry 2
	 * SMALLER, any other value, entry 1 included, LARGER.
	 */
	private void onFontChangedWebView(WebView webView, String fontValue) {
		if (webView != null) {
			String[] strArray = getResources().getStringArray(R.array.fonts_setting);
			if (strArray[0].equals(fontValue)) {
				webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
			} else if (strArray[2].equals(fontValue)) {
				webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			} else {
				webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			}
		}
	}

	/**
	 * Prepares a block for rendering by type. The cover and contents are loaded only while their
	 * fields are empty, and any other type is written to the parser's cache so initWebView can
	 * load it by file URL. A null block or parser does nothing.
	 */
	final void preCacheBlock(BlockInfo blockInfo) {
		if (blockInfo == null || mXebParser == null)
			return;

		if (blockInfo.getType() == 5) { // 封面
			if (mCoverBitmap == null) {
				BlockData blockData = mXebParser.loadBlockData(blockInfo);
				if (blockData instanceof ImageBlockData) {
					ImageBlockData imageBlockData = (ImageBlockData) blockData;

					try {
						// A decode error or running out of memory is logged and leaves
						// mCoverBitmap null, so renderBlock then shows no cover.
						mCoverBitmap = BitmapFactory.decodeByteArray(
								imageBlockData.getData(), 0,
								imageBlockData.getData().length);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						System.gc();
						e.printStackTrace();
						Log.e("-----" + e);
					}

				}
			}
		} else if (blockInfo.getType() == 6) { // 目录
			if (mTotalNavList == null) {
				BlockData blockData = mXebParser.loadBlockData(blockInfo);
				if (blockData instanceof BinaryBlockData) {
					byte[] contentBytes = ((BinaryBlockData) blockData)
							.getData();
					DefaultHtmlFetcherImpl htmlFetcher = new DefaultHtmlFetcherImpl();
					// The contents HTML is read as GBK; one fetch fills the node list, the
					// category names and the category-to-image-id map.
					htmlFetcher.init(contentBytes, "GBK");
					mTotalNavList = htmlFetcher.fetch();
					mCategoriesList = htmlFetcher.getCategoryList();
					mIndexImgIdList = htmlFetcher.getIndexImgIdList();
				}
			}
		} else {
			try {
				// Cache write errors are logged and not rethrown.
				mXebParser.saveCacheBlock(blockInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the list page of one category: nodes whose title equals the category, an adapter
	 * stored at index position, and a ListView tagged with the category added to
	 * mListViewContainer.
	 */
	private void addIndexListWithPic(String text, int position) {
		List data = new ArrayList();
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getTitle().equals(text)) {
				data.add(navNode);
			}
		}

		try {
			String indexImgId = (String) mIndexImgIdList.get(text);
			ListView listView = (ListView) mInflater.inflate(
					R.layout.reader_category_list, null);
			// With an index image, that block is cached and the adapter gets its id plus a content
			// URI prefix built from the parser's cache path.
			if (indexImgId != null) {
				BlockInfo blockInfo = mXebParser.getBlockInfo(Integer
						.parseInt(indexImgId));
				mXebParser.saveCacheBlock(blockInfo);
				String cachePath = (mXebParser.getCachePath());
				cachePath = "content://com.obvirio.epaper.docool.cssn.htmlfileprovider" + cachePath;
				mListAdapters[position] = new NewsTitleListAdapter(this, data,
						mSkinManager, indexImgId, cachePath);// 列表
			} else {
				mListAdapters[position] = new NewsTitleListAdapter(this, data,
						mSkinManager, null, null);
			}
			listView.setAdapter(mListAdapters[position]);
			listView.setOnItemClickListener(navTitleClickListener);
			listView.setTag(text);
			mListViewContainer.addView(listView);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 点击列表，解析下一个block
	private AdapterView.OnItemClickListener navTitleClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens a tapped node by caching then rendering its block; non-node items, or no
			// parser, are ignored.
			Object object = parent.getItemAtPosition(position);
			if (object instanceof XebNaviNode) {
				XebNaviNode navNode = (XebNaviNode) object;

				if (mXebParser != null) {
					BlockInfo blockInfo = mXebParser.getBlockInfo(navNode
							.getBlockId());
					preCacheBlock(blockInfo);
					renderBlock(blockInfo);
				}
			}
		}

	};

	/**
	 * Same path as the category lists, for taps in the photo grid.
	 */
	private AdapterView.OnItemClickListener navPhotoClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object object = parent.getItemAtPosition(position);
			if (object instanceof XebNaviNode) {
				XebNaviNode navNode = (XebNaviNode) object;

				if (mXebParser != null) {
					BlockInfo blockInfo = mXebParser.getBlockInfo(navNode
							.getBlockId());
					preCacheBlock(blockInfo);
					renderBlock(blockInfo);
				}
			}
		}

	};

	private NavView.MoveListener navMoveListener = new NavView.MoveListener() {

		@Override
		public void moveStart(View view) {
			// Choosing a nav item brings the category lists back from the grid, unchecks the tool
			// group and jumps the list widget to the screen tagged with the item's category.
			switchToListView();
			if (mToolBarContentTable != null)
				mToolBarContentTable.clearCheck();

			String category = (String) view.getTag();
			if (!TextUtils.isEmpty(category)) {
				mListViewContainer.snapToScreenByTag(category);
			}
		}

		@Override
		public void moveEnd(View view) {

		}

	};

	/**
	 * 根据显示状态设置可显示元素
	 * 
	 * @param direction 1 向前翻页，2 向后翻页
	 */
	final void validateView(int direction) {

		if (mCurrentBlockInfo == null)
			return;

		BlockInfo toloadBlockInfo;
		if (direction == 1) {
			toloadBlockInfo = mXebParser
					.getPreviousBlock(mCurrentBlockInfo);
		} else {
			toloadBlockInfo = mXebParser.getNextBlock(mCurrentBlockInfo);
		}

		// Only an available article block (type 0) may sit on that side; otherwise flipping in
		// that direction is stopped.
		if (toloadBlockInfo != null && toloadBlockInfo.isAvailable()
				&& toloadBlockInfo.getType() == 0) {

			View neighbourView;
			if (direction == 1) {
				neighbourView = mFlipPageWidget.getPreView();
			} else {
				neighbourView = mFlipPageWidget.getNextView();
			}
			// The neighbour page is reloaded only when its tag names a different block, so a page
			// already holding the right block is reused.
			if (neighbourView != null) {
				Object object = neighbourView.getTag();
				if (object != null && object instanceof BlockInfo) {
					BlockInfo cacheBlockInfo = (BlockInfo) object;
					if (cacheBlockInfo.getBlockId() != toloadBlockInfo
							.getBlockId()) {
						preCacheBlock(toloadBlockInfo);
						initWebView(neighbourView, toloadBlockInfo);
					}
				} else {
					preCacheBlock(toloadBlockInfo);
					initWebView(neighbourView, toloadBlockInfo);
				}
			}
		} else {
			mFlipPageWidget.stopFlipPage(direction);
		}
	}

	private void initWebView(View parent, BlockInfo blockInfo) {
		if (parent != null) {
			initData();
			parent.setTag(blockInfo);
			WebView webView = (WebView) parent
					.findViewById(R.id.block_text_web_view);
			webView.setWebViewClient(new ReaderWebViewClient(this));
			webView.setOnClickListener(mWebViewClickListener);
			webView.setOnLongClickListener(mWebViewLongClickListener);
			WebSettings settings = webView.getSettings();
			settings.setSupportZoom(false);

			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setDefaultTextEncodingName("UTF-8");
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			if (mConfigureManager != null) {
				String fontValue = mConfigureManager.getFontSettingValue();
				// onFontChanged applies the size to all three pages of the flip widget, not just
				// this one.
				onFontChanged(fontValue);
			}
			webView.loadUrl("file://" + mXebParser.getCachePath()
					+ blockInfo.getBlockId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case Activity.RESULT_OK:
			// Result of the bookmark screen from showManageBookmark: bm_position holds the block
			// id, -1 when absent. Any RESULT_OK is handled this way whatever the request code.
			int blockId = data.getIntExtra("bm_position",
					-1);
			if (blockId != -1) {
				BlockInfo blockInfo = mXebParser.getBlockInfo(blockId);
				preCacheBlock(blockInfo);
				renderBlock(blockInfo);
			} else {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.bookmark_not_found);
			}
			break;
		default:

			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Applies the font to whichever of the current, previous and next pages exist.
	 */
	@Override
	protected void onFontChanged(String fontValue) {
		if (mFlipPageWidget != null) {
			View currentView = mFlipPageWidget.getCurrentView();
			if (currentView != null) {
				WebView currentWebView = (WebView) currentView
						.findViewById(R.id.block_text_web_view);
				onFontChangedWebView(currentWebView, fontValue);
			}
			View preView = mFlipPageWidget.getPreView();
			if (preView != null) {
				WebView preWebView = (WebView) preView
						.findViewById(R.id.block_text_web_view);
				onFontChangedWebView(preWebView, fontValue);
			}
			View nextView = mFlipPageWidget.getNextView();
			if (nextView != null) {
				WebView nextWebView = (WebView) nextView
						.findViewById(R.id.block_text_web_view);
				onFontChangedWebView(nextWebView, fontValue);
			}
		}
	}

	/**
	 * Replaces mViewContainer's content by block type and records the block as current. A cover
	 * with no bitmap, or contents before the node list exists, returns without changing
	 * mCurrentBlockInfo; any other type becomes current without changing the view.
	 */
	public void renderBlock(BlockInfo blockInfo) {
		if (blockInfo != null) {
			if (blockInfo.getType() == 5) { // 封面
				if (mCoverBitmap == null)
					return;
				View coverView = mInflater.inflate(
						R.layout.reader_cover_page, mViewContainer,false);
				ImageView imgView = (ImageView) coverView
						.findViewById(R.id.paper_image_content_cover_vew);
				imgView.setOnTouchListener(onCoverPageTouchListener);
				imgView.setImageBitmap(mCoverBitmap);
				mViewContainer.removeAllViews();
				mViewContainer.addView(coverView);
				mToolBarContent.setVisibility(View.VISIBLE);
				ImageView splitBarView = (ImageView) findViewById(R.id.head_bar_spliter);
				// The split bar under the head is hidden on the cover and shown again for
				// articles.
				splitBarView.setVisibility(View.GONE);
			} else if (blockInfo.getType() == 6) { // 目录
				// Nav bar and category lists are built once per screen instance.
				if (!isContentLoaded) {
					if (mTotalNavList == null) {
						return;
					}

					//cat分类，去除里面的  图片
					List cats = new ArrayList(mCategoriesList.size()); // 修饰过的数组
					// Categories starting with "图片" are kept out of the nav bar; their nodes
					// appear in the photo grid instead.
					for (int i = 0; i < mCategoriesList.size(); i++) {
						String cat = (String) mCategoriesList.get(i);
						if(!cat.startsWith("图片")){
							cats.add(cat);
						}
					}

					NavBaseAdapter navAdapter = new NavBaseAdapter(this,
							cats);
					mTopNavbar.setAdapter(navAdapter);
					int navCount = navAdapter.getCount();					


					// Adapters are indexed like cats, and navBar[i] gets the same category string
					// as its tag, which moveStart uses to snap the list widget.
					mListAdapters = new NewsTitleListAdapter[navCount];
					View[] navBar = mTopNavbar.getNavView();
					for (int i = 0; i < navCount; i++) {
						
						mTopNavbar.setMoveListener(navMoveListener);
						String text = (String) cats.get(i);
						if (navBar != null) {
							navBar[i].setTag(text);// 滚动条 item
						}
						addIndexListWithPic(text, i);
						
					}

					isContentLoaded = true;
				}
				// Contents view: the head, then the contents group, with the reading toolbar
				// hidden.
				mFlipPageHead.setVisibility(View.VISIBLE);
				mViewContainer.removeAllViews();
				mViewContainer.addView(mFlipPageHead);
				mViewContainer.addView(mViewGroupContentTable);
				mToolBarContent.setVisibility(View.GONE);
				
				if(mGridViewContentTable.getAdapter()==null){
					mGridViewContentTable.setAdapter(genPhotoGridAdapter());	
				}

			} else if (blockInfo.getType() == 0) { // 正文
				mFlipPageWidget.reSet();
				mFlipPageHead.setVisibility(View.GONE);
				// Only the current page is bound here; the block is then passed to
				// LazyPreloadTask.
				initWebView(mFlipPageWidget.getCurrentView(), blockInfo);
				
				LazyPreloadTask preloadTask = new LazyPreloadTask(this);
				preloadTask.execute(blockInfo);

				mViewContainer.removeAllViews();
				mViewContainer.addView(mFlipPageHead);
				mViewContainer.addView(mFlipPageWidget);
				mToolBarContent.setVisibility(View.VISIBLE);
				ImageView splitBarView = (ImageView) findViewById(R.id.head_bar_spliter);
				splitBarView.setVisibility(View.VISIBLE);
			}
			mCurrentBlockInfo = blockInfo;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including right after onCreate.
		stateAfterBack();

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The options menu is suppressed while the article flip widget exists but is not on
		// screen.
		if (mFlipPageWidget != null && mFlipPageWidget.isShown() == false) {
			return false;
		}

		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * 返回目录后重置工具栏状态，图片网格显示时保持图片按钮为按下状态
	 */
	private void stateAfterBack() {
		if (mToolBarContentTable != null)
			mToolBarContentTable.clearCheck();

		if (mSwitcherContentTable.getCurrentView().getClass().getSimpleName()
				.equals(GridViewClassName)) {

			if (mTopNavbar != null)
				mTopNavbar.clearSelfFocus();
			
			LinearLayout photoBtn = (LinearLayout) mToolBarContentTable
					.findViewById(R.id.rbPhoto);
			photoBtn.setPressed(true);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running renders nothing into this closed reader, and its dialog goes with it.
		if (mInitTask != null) {
			mInitTask.cancel(false);
			mInitTask.pDialog.dismiss();
		}
		recycle();
	}

	/**
	 * Frees the bitmaps held by the category adapters and the cover, then clears the shared bitmap
	 * cache for this context.
	 */
	private void recycle() {
		// 回收
		if (mListAdapters != null && mListAdapters.length > 0) {
			for (int i = 0; i < mListAdapters.length; i++) {
				if (mListAdapters[i] != null) {
					mListAdapters[i].bitmapRecycle();
				}
			}
		}

		if (mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
			mCoverBitmap.recycle();
			mCoverBitmap = null;
		}

		BitmapCacheManagerImpl.getInstance(this).clear(this);

		System.gc();

		Log.d("----------recycle bitmap---------");
	}

	/**
	 * Renders the cover block, which shows only if preCacheBlock has already decoded the bitmap,
	 * since renderBlock does not load it.
	 */
	protected void jumpToCoverPage() {
		BlockInfo blockInfo = mXebParser
				.loadCoverBlockInfo();
		renderBlock(blockInfo);
	}

	/**
	 * The switcher has two children, so showNext from the grid brings back the category lists;
	 * when the lists already show, nothing happens.
	 */
	final void switchToListView() {
		if (mSwitcherContentTable != null
				&& mSwitcherContentTable.getCurrentView().getClass()
						.getSimpleName().equals(GridViewClassName)) {
			mSwitcherContentTable.showNext();
		}
	}

	/**
	 * 封面点击进入目录，准备翻页，并处理转发内容
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// No parser yet (loading dialog cancelled) or any more (reader closed): a plain touch.
		if (mXebParser == null)
			return super.dispatchTouchEvent(ev);
		// Any touch on the cover opens the contents, and the event is not passed on to the views.
		boolean isCoverPage = mCurrentBlockInfo != null
				&& mCurrentBlockInfo.getType() == 5;
		if (isCoverPage) {
			renderBlock(mXebParser
					.loadContentTableBlockInfo());
			stateAfterBack();
			return false;
		}
		// This branch runs after a forward was started or while the flip widget is mid-flip; with
		// an empty clipboard the touch goes on normally.
		if (isForwardClickMode || isForwardMode
				|| mFlipPageWidget.isFlipNext()
				|| mFlipPageWidget.isFlipPre()) {
			// In click mode with no new forward, the touch is swallowed and ends the mode.
			if(isForwardClickMode && !isForwardMode){
				isForwardClickMode = false;
				return false;
			}else{
				ClipboardManager clipBoard = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
				String copiedText = null;
				if (clipBoard.hasText()) {
					copiedText = clipBoard.getText().toString();
				}
				if (TextUtils.isEmpty(copiedText)) {
					return super.dispatchTouchEvent(ev);
				}

				// The clipboard is emptied afterwards so the same text is not offered again.
				showForwardMessage(copiedText);
				isForwardMode = false;
				isForwardClickMode = true;
				clipBoard.setText("");
				return false;
			}
		} else {

			// Before each touch reaches the flip widget, flipping is enabled toward available
			// article neighbours: both ways when both exist, backward (1) when only the previous
			// one does, otherwise forward (2).
			BlockInfo preBlockInfo = mXebParser.getPreviousBlock(mCurrentBlockInfo);
			if (preBlockInfo != null && preBlockInfo.isAvailable()
					&& preBlockInfo.getType() == 0) {
				BlockInfo nextBlockInfo = mXebParser.getNextBlock(mCurrentBlockInfo);
				if (nextBlockInfo != null && nextBlockInfo.isAvailable()
						&& nextBlockInfo.getType() == 0) {
					mFlipPageWidget.startFlipPage(1);
					mFlipPageWidget.startFlipPage(2);
				} else {
					mFlipPageWidget.startFlipPage(1);
				}
			} else {
				mFlipPageWidget.startFlipPage(2);
			}
			return super.dispatchTouchEvent(ev);
		}
	}

	private View.OnClickListener mWebViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof WebView) {
				WebView webView = (WebView) v;
				WebView.HitTestResult testResult = webView.getHitTestResult();
				int type = testResult.getType();
				if (type == WebView.HitTestResult.IMAGE_TYPE
						|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// The title is cut to 20 characters first, so "|视频" must fall within them; the
					// toast appears only when the photo grid is also empty.
					String articleName = fetchCurrentBookmarkText(20);
					if (articleName.contains("|视频")
							&& (mGridViewContentTable.getAdapter() == null || mGridViewContentTable
									.getAdapter().getCount() <= 0)) {
						ToastUtil.ToastLong(getBaseContext(), R.string.reader_no_media);
					}
				}
			}
		}
	};
	
	private View.OnLongClickListener mWebViewLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {		
			// Returns false, so the WebView's own long-press handling still runs after the menu.
			WebView webView = (WebView) v;
			webImageSaveAs(webView);
			return false;
		}
	};
	
	
	
	final void webImageSaveAs(final WebView webView) {
		WebView.HitTestResult hResult = webView.getHitTestResult();
		Log.d("hit type = " + hResult.getType());
		switch (hResult.getType()) {
		case WebView.HitTestResult.IMAGE_TYPE:
			
			final String srcPath = hResult.getExtra().substring(XebContentProvider.BASE_URI_LEN);	
			final String fileName = srcPath.substring(srcPath.lastIndexOf(File.separator)+1);
			
			LocalFileManager fileManager = new LocalFileManager(this);
			String photoDestPath =  fileManager.getPath(fileManager.PATH_KEY_IMAGE);
			StringBuilder photoPathSB = new StringBuilder();
			photoPathSB.append(photoDestPath)
			.append(File.separator)
			.append(toFileNamePart(webView.getTitle()))
			.append("_")
			.append(toFileNamePart(fileName))
			.append(".jpg");
			
			Log.d("srcPath = "+srcPath);
			Log.d("sbDestPath = "+photoPathSB);		
			final String destPath = photoPathSB.toString();
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] savePhotoCommands = new String[] { "保存图片", "转发微博" };
			
			builder.setItems(savePhotoCommands, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Choice 0 copies the file in the background; choice 1 stores the
								// source as mImagePath, so onForwardClicked shares this image
								// instead of one taken from the page.
								new CopyFileTask(XebPaperReaderActivity.this).execute(srcPath,destPath);							
								break;
							case 1:
								mImagePath = srcPath;
								onForwardClicked();
								break;
							}
						}
					});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the platform separator and '/' with '_', so "a/b" becomes "a_b" and stays one path
	 * segment; null stays null.
	 */
	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		return name.replace(File.separatorChar, '_').replace('/', '_');
	}

	private View.OnTouchListener onCoverPageTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mCoverPageGestureDetector != null) {
				mCoverPageGestureDetector.onTouchEvent(event);
			}
			// Always true, so the cover image receives the whole gesture.
			return true;
		}
	};

	View.OnClickListener toolBarClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.rbCover) {
				// 本期封面
				jumpToCoverPage();
			} else if (v.getId() == R.id.rbPhoto) {
				// 图片
				switchToPhotoGrid();
			} else if (v.getId() == R.id.rbVideo) {
				// 视频
				switchToVideoGrid();
			} else if (v.getId() == R.id.rbAudio) {
				// 音频
				switchToAudioGrid();
			} else if (v.getId() == R.id.rbHelp) {
				// help
				onHelpClicked();
			}
		}

	};

	/**
	 * Opens the first node whose text ends in "|音频", or shows a toast when there is none; needs
	 * mTotalNavList loaded.
	 */
	final void switchToAudioGrid() {
		boolean hasAudio = false;
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getText().endsWith("|音频")) {
				hasAudio = true;
				BlockInfo blockInfo = mXebParser.getBlockInfo(navNode.getBlockId());
				preCacheBlock(blockInfo);
				renderBlock(blockInfo);
				break;
			}
		}

		if (!hasAudio) {
			ToastUtil.ToastShort(this.getBaseContext(), R.string.reader_no_media);
		}

	}

	/**
	 * Shows the grid only when the paper has photos. The switcher flips only from the category
	 * lists, so a second press keeps the grid.
	 */
	final void switchToPhotoGrid() {
		mTopNavbar.clearSelfFocus();
		if (mSwitcherContentTable != null) {
			//图片
			if(mGridViewContentTable.getAdapter()==null){
				mGridViewContentTable.setAdapter(genPhotoGridAdapter());	
			}
			
			if (mGridViewContentTable.getAdapter() != null
					&& mGridViewContentTable.getAdapter().getCount() > 0) {
				if (mSwitcherContentTable.getCurrentView().getClass()
						.getSimpleName().equals(FlipPageClassName)) {
					mSwitcherContentTable.showNext();
				}
			} else {
				ToastUtil.ToastLong(getBaseContext(), R.string.reader_no_media);
			}
		}
	}
	

	/**
	 * Renders the first node whose text ends in "|视频" after trimming, as initRadioButton checks
	 * it, or shows a toast when there is none. Needs mTotalNavList to be loaded.
	 */
	final void switchToVideoGrid() {
		boolean hasVideo = false;
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getText().trim().endsWith("|视频")) {
				hasVideo = true;
				BlockInfo blockInfo = mXebParser.getBlockInfo(navNode.getBlockId());
				preCacheBlock(blockInfo);
				renderBlock(blockInfo);
				break;
			}
		}

		if (!hasVideo) {
			ToastUtil.ToastShort(this.getBaseContext(), R.string.reader_no_media);
		}

	}

	/**
	 * action handlers
	 */
	@Override
	protected void addBookmark() {
		// Only article blocks can be bookmarked. The title is the page title cut to 20 characters,
		// and a block already bookmarked for this paper only shows a toast.
		BookmarkManager bookmarkManager = new BookmarkManager(
				getBaseContext());
		
		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			if (mCurrentBlockInfo.getType() != 0) {
				ToastUtil.ToastShort(getBaseContext(), R.string.bookmark_article_only);
			} else {
				int blockId = mCurrentBlockInfo.getBlockId();
				String title = fetchCurrentBookmarkText(20);

				if (TextUtils.isEmpty(title)) {
					ToastUtil.ToastShort(getBaseContext(),
							R.string.bookmark_article_only);
				} else {
					// 查询是否已经收藏
					if (bookmarkManager.isExistBookmark(mPaperInfo,
							blockId)) {
						ToastUtil.ToastShort(getBaseContext(),
								R.string.bookmark_exists);
					} else {
						boolean isResult = bookmarkManager.addBookmark(
								mPaperInfo, blockId, title);
						// A failed add shows no message.
						if (isResult) {
							ToastUtil.ToastShort(getBaseContext(),
									R.string.bookmark_added);
						}
					}
				}

			}

		} else {
			Log.v("the paper or current block info is null");
		}
	}
	
	/**
	 * Joins the title, a share link for the article aid, the product name in 《》 and a fixed
	 * mention; missing parts are skipped but the mention is always added. Reads mTitle and mAid,
	 * which onForwardClicked fills first.
	 */
	public String buildWeiBoContent(){
		StringBuilder weiboBuilder = new StringBuilder();	
		if(!TextUtils.isEmpty(mTitle)){
			weiboBuilder.append(mTitle);
		}		
		if (!TextUtils.isEmpty(mAid)) {
			weiboBuilder.append(" http://share.example/s.do?tl=7176&newsID=" + mAid);
		}
		
		if (mPaperInfo != null && !TextUtils.isEmpty(mPaperInfo.getProductName())) {
			weiboBuilder.append(" 来自于《");
			weiboBuilder.append(mPaperInfo.getProductName());
			weiboBuilder.append("》 ");
		}
		weiboBuilder.append(" @示例账号");
		
		return weiboBuilder.toString();
	}

	

	@Override
	protected String fetchCurrentBookmarkText(int maxSize) {
		// Falls back to the app name when the block has no HTML, otherwise to the paper title or
		// app name when the page title is empty. Only this HTML path truncates, fallbacks
		// included, and a maxSize of 0 or less keeps the full title.
		String htmlText = XebUtil.getHtmlText(this,
				mCurrentBlockInfo, mPaperInfo);
		String tagTitle = null;
		if (TextUtils.isEmpty(htmlText)) {
			tagTitle = getResources().getString(R.string.app_name);
		} else {
			// 7 is the length of "<title>", so only the text between the tags is taken. A page
			// without a title element counts as an empty title.
			int titleStart = htmlText.indexOf("<title>");
			int titleEnd = htmlText.indexOf("</title>");
			tagTitle = titleStart < 0 || titleEnd < titleStart ? "" : htmlText.substring(
					titleStart + 7, titleEnd);
			if (TextUtils.isEmpty(tagTitle)) {
				if (mPaperInfo != null) {
					tagTitle = mPaperInfo.getPaperTitle();
				} else {
					tagTitle = getResources().getString(
							R.string.app_name);
				}
			}
			if (maxSize > 0 && tagTitle.length() > maxSize) {
				tagTitle = tagTitle.substring(0, maxSize);
			}
		}

		return tagTitle;
	}

	@Override
	protected void showManageBookmark() {
		// The chosen bookmark comes back through onActivityResult.
		Intent intent = new Intent(this, ManageBookmarkActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_bm_paper", mPaperInfo);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_VIEW_BOOKMARK);

	}

	/**
	 * Back steps by current type: cover goes to contents, contents exits the reader, and an
	 * article clears its page and returns to contents. With no parser the screen only finishes;
	 * with no current block, contents is assumed.
	 */
	@Override
	protected void backToContable() {
		if (mXebParser == null) {
			this.finish();
			return;
		}

		if (mCurrentBlockInfo == null) {
			mCurrentBlockInfo = mXebParser.loadContentTableBlockInfo();
		}
		if (mCurrentBlockInfo.getType() == 5) {
			BlockInfo blockInfo = mXebParser
					.loadContentTableBlockInfo();
			renderBlock(blockInfo);
			stateAfterBack();
		} else if (mCurrentBlockInfo.getType() == 6) {
			exitReader();
		} else if (mCurrentBlockInfo.getType() == 0) {
			// 后退的断口，当前文章为类别中的文章，则退到目录类别列表
			// 而不是直接退出阅读器
			View currentView = mFlipPageWidget.getCurrentView();
			if (currentView != null) {
				WebView textWebView = (WebView) currentView
						.findViewById(R.id.block_text_web_view);
				textWebView.clearView();
			}
			BlockInfo blockInfo = mXebParser
					.loadContentTableBlockInfo();
			renderBlock(blockInfo);
			stateAfterBack();
		}
	}

	@Override
	protected void exitReader() {
		// Saves the current block as the last read position before clearing the paper and block;
		// mXebParser becomes null, which dispatchTouchEvent and backToContable check.
		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			PaperShelfManager paperShelfManager = new PaperShelfManager(this);
			paperShelfManager.updatePaperLastReadPosition(mPaperInfo,
					mCurrentBlockInfo.getBlockId());
			mPaperInfo = null;
			mCurrentBlockInfo = null;
		}

		if (mXebParser != null) {
			mXebParser.close();
			mXebParser = null;
		}
		this.finish();
	}

	/**
	 * Only the category list widget moves the nav bar: the nav item at the index of the screen
	 * being flipped to is selected, since list screens were added in nav order. -1 means no target
	 * screen.
	 */
	@Override
	public void onFlipStarted() {
		// changed group view.
		if (mSwitcherContentTable.getCurrentView().getClass()
				.getSimpleName().equals(FlipPageClassName)) {
			int currentScreenIndex = mListViewContainer.getNextScreen();
			if (currentScreenIndex != -1) {
				View[] navTextView = mTopNavbar.getNavView();
				if (navTextView != null) {
					mTopNavbar.moveNextNav(navTextView[currentScreenIndex]);
				}
			}

		}
	}

	/**
	 * After a flip, the new current page's tag becomes the current block and the sound plays if
	 * enabled. Then both neighbours are refilled, or flipping toward them is stopped.
	 */
	@Override
	public void onFlipCompleted() {

		if (mFlipPageWidget == null || mXebParser == null)
			return;

		View currentView = mFlipPageWidget.getCurrentView();
		if (currentView == null)
			return;

		mCurrentBlockInfo = (BlockInfo) currentView.getTag();
		if (mCurrentBlockInfo == null)
			return;

		if (mConfigureManager.isFlipPageSound()) {
			playFlipPageSound();
		}

		validateView(1);
		validateView(2);

	}

	@Override
	public void onNotFlipPre() {
		ToastUtil.ToastShort(getBaseContext(), R.string.reader_first_page);
	}

	@Override
	public void onNotFlipNext() {
		ToastUtil.ToastShort(getBaseContext(), R.string.reader_last_page);
	}

	/**
	 * Articles only. It sets isForwardMode for dispatchTouchEvent and takes the image from the
	 * page unless the long-press menu already set mImagePath. It then reads title and aid from the
	 * same HTML and starts ShareActivity with img and content.
	 */
	@Override
	protected void onForwardClicked() {
		
		if (mPaperInfo != null && mCurrentBlockInfo != null) {
			if (mCurrentBlockInfo.getType() != 0) {
				ToastUtil.ToastShort(getBaseContext(),
						R.string.reader_forward_article_only);
			} else {
				isForwardMode = true;
				String htmlText = XebUtil.getHtmlText(this,
						mCurrentBlockInfo, mPaperInfo);
				if (!TextUtils.isEmpty(htmlText)) {
					if (TextUtils.isEmpty(mImagePath)) {
						mImagePath = fetchImagePathFromHtml(htmlText);
					}
					mTitle = fetchTitleFromHtml(htmlText);
					mAid = fetchAidFromHtml(htmlText);
				}
				Intent weiboIntent = new Intent(this, ShareActivity.class);
				weiboIntent.putExtra("img", mImagePath);
				weiboIntent.putExtra("content", buildWeiBoContent());
				startActivity(weiboIntent);
			}

		} else {
			Log.v("the paper or current block info is null");
		}
	}

	/**
	 * Scans every <img> tag with a src and keeps the last one, e.g. <img src="p/1.jpg"> gives
	 * p/1.jpg. No match returns null, and a cut past the string's end also returns null.
	 */
	private String fetchImagePathFromHtml(String htmlText) {
		String imagepath = null;
		String PATTERN_IMG_SRC = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
		Pattern imgPattern = Pattern.compile(PATTERN_IMG_SRC);
		Matcher matcher = imgPattern.matcher(htmlText);
		while (matcher.find()) {
			imagepath = matcher.group();
			try {
				if (!TextUtils.isEmpty(imagepath)) {
					// The path is taken from after src=" (5 characters) up to the double quote
					// that closes it.
					imagepath = imagepath.substring(imagepath.indexOf("src=\"")
							+ 5, imagepath.indexOf("\"", imagepath.indexOf("src=\"") + 5));
				}
			} catch (IndexOutOfBoundsException e) {
				imagepath = null;
				e.printStackTrace();
			}
		}

		return imagepath;
	}

	/**
	 * Keeps the last meta tag matching name="AID". The text runs from two characters past the
	 * content=" marker to the tag's last double quote, so content="ab123" gives 123. No match
	 * returns null; a cut past the end leaves the whole matched tag.
	 */
	private String fetchAidFromHtml(String htmlText) {
		String aid = null;
		String PATTERN_META_AID = "<meta.*name=\"AID\"(.*?)>";
		Pattern aidPattern = Pattern.compile(PATTERN_META_AID);
		Matcher matcher = aidPattern.matcher(htmlText);
		while (matcher.find()) {
			aid = matcher.group();
			try {
				if (!TextUtils.isEmpty(aid)) {
					aid = aid.substring(aid.indexOf("content=\"") + 9 + 2,
							aid.lastIndexOf("\""));
				}
			} catch (IndexOutOfBoundsException e) {

				e.printStackTrace();
			}
		}

		return aid;
	}

	private String fetchTitleFromHtml(String htmlText) {
		// Unlike fetchCurrentBookmarkText this neither falls back nor truncates, so mTitle may be
		// null and buildWeiBoContent then leaves it out.
		int start = htmlText.indexOf("<title>");
		int end = htmlText.indexOf("</title>");
		// Returns the text between the first <title> and </title>; a page without them has none.
		return start < 0 || end < start ? null : htmlText.substring(start + 7, end);
	}
	
	// 生成图片目录的网格适配器
	private NewsPhotoGridAdapter genPhotoGridAdapter(){
		
		// Photo nodes are those titled exactly "图片". Each block is cached and its bytes loaded as
		// BinaryBlockData, so the grid gets nodes and bytes in the same order plus the content URI
		// prefix; needs mTotalNavList and mXebParser.
		List photoNavNodes = new ArrayList();
		for (Iterator iterator = mTotalNavList.iterator(); iterator.hasNext();) {
			XebNaviNode navNode = (XebNaviNode) iterator.next();
			if (navNode.getTitle().equals("图片")) {
				photoNavNodes.add(navNode);
			}
		}
	
		List blockDatas = new ArrayList(photoNavNodes.size());
		for (int i = 0; i < photoNavNodes.size(); i++) {
			XebNaviNode navNode = (XebNaviNode) photoNavNodes.get(i);
			BlockInfo blockInfo = mXebParser.getBlockInfo(navNode.getBlockId());
			preCacheBlock(blockInfo);
			BinaryBlockData blockData = (BinaryBlockData) mXebParser.loadBlockData(blockInfo);
			blockDatas.add(blockData.getData());
		}
		
		String cachePath = "content://com.obvirio.epaper.docool.cssn.htmlfileprovider" + mXebParser.getCachePath();
		return new NewsPhotoGridAdapter(this, photoNavNodes, blockDatas, cachePath);
	}
	
}
