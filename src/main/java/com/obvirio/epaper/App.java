/*
 * Application subclass that, on start-up, keeps the application context, initialises SmileyParser,
 * starts DownloadService, sets up local directories and cleans the paper shelf. It also turns
 * message codes, either given directly or taken from failed AsyncTaskResult objects, into short or
 * long toasts. It holds an untyped list through getItems and setItems, plus cache file names as
 * constants. The other lifecycle callbacks only log after calling super.
 */
package com.obvirio.epaper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.util.SmileyParser;
import com.obvirio.epaper.util.ToastUtil;

import java.util.List;

public class App extends Application {
	/**
	 * Cache file names shared as constants; the last one is a prefix, not a complete name.
	 */
	public static final String CACHE_STAND_RECOMMEND = "onlinepaper.xml";
	public static final String CACHE_STAND_CATEGORY = "more.xml";
	public static final String CACHE_STAND_TAB = "subscribe.xml";
	public static final String CACHE_STAND_ORDER = "orders.xml";
	public static final String CACHE_ONLINE_NEWS_TAB = "online_news_tab.xml";
	public static final String CACHE_ONLINE_NEWS_TITLE_PREFIX = "online_news_title_";
	
	/**
	 * Null until onCreate runs; every toast in handleMessageByToast uses it.
	 */
	private Context mContext;
	
	/**
	 * Null until setItems is called; getItems returns whatever was last set.
	 */
	private List list;
	
	public List getItems() {
		return list;
	}
	public void setItems(List list) {
		this.list = list;
	}
	
	/**
	 * Maps a message code to a toast. -1 shows nothing; any code without a case, such as 0,
	 * gets the default message.
	 */
	public void handleMessageByToast(int msgType) {
		switch (msgType) {
		case -1:
			break;
		// Code 1 gets a short toast; codes 2 to 7 get long ones; codes 8 to 1000 have no case and
		// fall to the default.
		case 1:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1);
			break;
		case 2:
			ToastUtil.ToastLong(mContext, R.string.net_msg_2);
			break;
		case 3:
			ToastUtil.ToastLong(mContext, R.string.net_msg_3);
			break;
		case 4:
			ToastUtil.ToastLong(mContext, R.string.net_msg_4);
			break;
		case 5:
			ToastUtil.ToastLong(mContext, R.string.net_msg_5);
			break;
		case 6:
			ToastUtil.ToastLong(mContext, R.string.net_msg_6);
			break;
		case 7:
			ToastUtil.ToastLong(mContext, R.string.net_msg_7);
			break;
		// In the 1001 to 1021 range, 1001, 1002, 1014 and 1015 are long and the rest short; 1017
		// is listed out of order but works like any other case.
		case 1001:
			ToastUtil.ToastLong(mContext, R.string.net_msg_1001);
			break;
		case 1002:
			ToastUtil.ToastLong(mContext, R.string.net_msg_1002);
			break;
		case 1003:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1003);
			break;
		case 1004:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1004);
			break;
		case 1005:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1005);
			break;
		case 1006:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1006);
			break;
		case 1007:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1007);
			break;
		case 1008:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1008);
			break;
		case 1009:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1009);
			break;
		case 1010:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1010);
			break;
		case 1011:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1011);
			break;
		case 1012:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1012);
			break;
		case 1013:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1013);
			break;
		case 1014:
			ToastUtil.ToastLong(mContext, R.string.net_msg_1014);
			break;
		case 1015:
			ToastUtil.ToastLong(mContext, R.string.net_msg_1015);
			break;
		case 1016:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1016);
			break;
		case 1018:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1018);
			break;
		case 1019:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1019);
			break;
		case 1020:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1020);
			break;
		case 1021:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1021);
			break;
		case 1017:
			ToastUtil.ToastShort(mContext, R.string.net_msg_1017);
			break;
		default:
			ToastUtil.ToastShort(mContext, R.string.net_msg_default);
			break;
		}
	}
	
	 /**
	  * Null or successful results show nothing. A NetworkConnectionException supplies its own
	  * code, while any other exception, including a null one (instanceof is false for null), maps
	  * to code 0 and so to the default toast.
	  */
	 public void handleExceptionResult(AsyncTaskResult<?> result) {
			if(result != null && !result.isSuccess()) {
				Log.d("------------handle exception-------------");
				Exception e = result.getException();
				if(e instanceof NetworkConnectionException) {
					handleMessageByToast(((NetworkConnectionException)e).getMsgType());
				} else {
					handleMessageByToast(0);
				}
			}
	 }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("-------- Application onConfigurationChanged --------");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before startService below, which builds its intent from mContext.
		this.mContext = this.getApplicationContext(); 	
		SmileyParser.init(this);
		Log.i("-------- Application onCreate --------");
		// Uses the same action string as BasePaperInfoActivity, which also starts the service
		// before binding to it.
		startService();
		
		// Directory setup runs before the shelf cleanup, both after the service start request.
		LocalFileManager lfManager = new LocalFileManager(mContext);
        lfManager.initSoftDir();
        new PaperShelfManager(mContext).cleanShelf();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("-------- Application onLowMemory --------");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("-------- Application onTerminate --------");
	}
	public void startService() {
		// A started service keeps running until stopped, whether or not any activity is bound to
		// it.
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.setAction("com.obvirio.epaper.docool.cssn.service.action.startService");
		mContext.startService(intent);
	}
}
