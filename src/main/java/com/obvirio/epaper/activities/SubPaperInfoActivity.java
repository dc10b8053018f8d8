/*
 * Shows one publication's details and lets the user try-read, subscribe, renew or unsubscribe,
 * with paid subscriptions charged through the Purchase SDK. onCreate calls initUI, which reads the
 * "url" and "pid" extras and starts LoadPublicationInfoTask; that task renders any cached page XML
 * and then refetches it through CacheXmlAsynTask, whose result comes back to handleResult and on
 * to renderView. renderView fills the texts, price and recommendation grid, and attaches
 * OnBtnClickListener to the buttons, which start SubscribeTask or LoadTryReadPaperTask. A paid
 * subscription runs SubscribeTask, then initPayData, purchase.order, PayHandler, payFeedback and
 * PayFeedbackTask, and ends in handleSubscribleResult. Fields such as cuttentPayXmlClass,
 * exOrderNo, transid and waresid carry state between those steps, so renderView must run before
 * any payment.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.BasePaperInfoActivity;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.MagGridAdapter;
import com.obvirio.epaper.cache.PublicationInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.OnShelfItemClickListener;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.pay.IAPHandler;
import com.obvirio.epaper.pay.IAPListener;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlButton;
import com.obvirio.epaper.xmlparser.data.XmlCanal;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.epaper.xmlparser.data.XmlContentList;
import com.obvirio.epaper.xmlparser.data.XmlEntity;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlOrder;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlRecommend;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlText;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mm.purchasesdk.Purchase;

/**
 * Implements IAsyncTaskHandler so that the image queue and XML cache tasks deliver their results
 * to handleResult on the UI thread.
 */
public class SubPaperInfoActivity  extends BasePaperInfoActivity implements IAsyncTaskHandler{
	/**
	 * Type tags passed to CacheImgAsyntaskQueue.addCacheImage and read back through
	 * result.getType() in handleResult: ICON sends the bitmap to the cover, RECOMMEND sends it to
	 * the grid adapter.
	 */
	public final static int IMAGE_TYPE_ICON = 0x0;
	public final static int IMAGE_TYPE_RECOMMEND = 0x01;
	
	private ConfigureManager cfgMgr;
	private String paperName = null;
	private String mShowPaperPrice = null;
	/**
	 * The last XmlItem that renderView met; its id becomes the vpid query parameter in
	 * SubscribeTask, and its subscribe flag decides which fallback buttons are shown.
	 */
	XmlItem mItem = null;
	/**
	 * Set by LoadPublicationInfoTask to the cache path of this publication's page XML; it is
	 * deleted after a successful subscribe or unsubscribe, so the next visit cannot reuse the
	 * outdated cached page.
	 */
	String mCacheFilePath = null;
	/**
	 * Keyed by fee type as a string, with "-1" added when a content list appears; within this
	 * class it is only written.
	 */
	private Map mapFeeClass;
	private Purchase purchase = null;
	private IAPListener listener = null;
	/**
	 * Replaced in initPayData by the bid from the subscribe response, then sent to the server and
	 * used in the signature by payFeedback.
	 */
	private String exOrderNo = "ex1101";
	/**
	 * Filled by PayHandler from the purchase result map; cleared to "" before each purchase
	 * result, so a result without a map leaves them empty.
	 */
	String transid= "";
	String waresid= "";
	
	/**
	 * The last XmlClass found in an XmlOrder by renderView. When it is non-null, a subscribe
	 * response starts payment rather than finishing at once, and its first canal supplies the
	 * canalid for payFeedback.
	 */
	XmlClass  cuttentPayXmlClass;
	/**
	 * Created in initUI with the request href, filled with title, image, price and order class by
	 * renderView, and read by SubscribeTask on its background thread for the canal parameters.
	 */
	PublicationInfo info = null;
	private TextView tvInfoText = null;
	private TextView tvTimeText = null;
	private TextView tvPaperName = null;
	private TextView tvPrice = null;
	private MagGridAdapter recommendGridAdapter = null;
	GridView mRecommendGrid = null;
	private Button btnTryRead = null;
	private Button btnRenew = null;
	private Button btnSubscribe = null;
	private Button btnUnsubscribe = null;
	PaperSharePreference prefs;
	/**
	 * Task type tags for SubscribeTask; they choose the progress text, the URL path and how the
	 * response code is mapped.
	 */
	private final int DO_SUBSCRIBE = 1;
	private final int DO_UNSUBSCRIBE = 2;
	
	/**
	 * Shared by LoadPublicationInfoTask, which creates and shows it, and by handleResult,
	 * hideProgressDialog and the task's onPostExecute, which dismiss it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * The "pid" extra; it names the cached page file "paperinfo_<pid>".
	 */
	String cacheFileId = null;
	
	/**
	 * A null url makes SubscribeTask build the request URL from the personal data, the order class
	 * and mItem.
	 */
	final void doSubscribe(String url){
		new SubscribeTask(this, DO_SUBSCRIBE).execute(url);
	}
	
	/**
	 * Asks for confirmation before unsubscribing. The message is the confirmation resource text,
	 * then the paper name inside << >>, then "?". Only the positive button starts the task; the
	 * negative one just dismisses.
	 */
	final void doUnSubscribe(final String url) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		Resources resources = this.getResources();
		StringBuffer msg = new StringBuffer();
		msg.append(resources.getString(R.string.unsubscribeconfirm));
		msg.append("<<").append(paperName).append(">>");
		msg.append("?");
		dialog.setMessage(msg.toString());
		dialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				new SubscribeTask(SubPaperInfoActivity.this, DO_UNSUBSCRIBE).execute(url);
				}
			});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		
		dialog.create().show();
	}
	
	
	/**
	 * Local result codes fed to handleSubscribleResult: positive values mean success and negative
	 * values mean error. The other numeric cases in the switch each map straight to a message.
	 */
	final static int RESPONSE_UNSUB_SUCCESS = 100;
	private final static int RESPONSE_UNSUB_ERROR = -101;
	private final static int RESPONSE_SUB_SUCCESS = 110;
	final static int RESPONSE_SUB_ERROR = -111;
	/**
	 * Turns a result code into user feedback. Unsubscribe success and code 101 close the screen.
	 * Subscribe outcomes show a managed dialog and return early without a toast. Every other code
	 * ends in a long toast, and unknown codes fall back to the no-network message.
	 */
	final void handleSubscribleResult(int responseCode){
		Resources res = getResources();
		String showMsg;
		switch( responseCode ){
		case RESPONSE_UNSUB_SUCCESS:
			showMsg = res.getString(R.string.unsibscribe_ok);
			// 删除文件
			if (!isFinishing() && !TextUtils.isEmpty(mCacheFilePath)) {
				Log.i("RESPONSE_UNSUB_SUCCESS delete file mCacheFilePath: " + mCacheFilePath);
				FileUtil.deleteFile(mCacheFilePath);
			}
			
			// Raises the static flag on ViewOnlinePaperActivity before this screen finishes.
			ViewOnlinePaperActivity.isrefresh = true;
			finish();
			break;
		case 101:
			showMsg = res.getString(R.string.have_unsibscribe);
			finish();
			break;
		case 102:
			showMsg = res.getString(R.string.usernot_exist);
			break;
		case RESPONSE_UNSUB_ERROR:
			showMsg = res.getString(R.string.err_unsibsribe_abnormal);
			break;
		case RESPONSE_SUB_SUCCESS:
			// Showing a dialog on an activity that is finishing can fail with a bad window token,
			// so both the dialog and the cache deletion are skipped in that state.
			if (!isFinishing()) {
				showDialog(DIALOG_SUBSCRIBLE_SUCCESSS);
				
				if (!TextUtils.isEmpty(mCacheFilePath)) {
					Log.i("RESPONSE_SUB_SUCCESS delete file mCacheFilePath: " + mCacheFilePath);
					FileUtil.deleteFile(mCacheFilePath);
				}
			}
			
			return;
		case RESPONSE_SUB_ERROR:
			if (!isFinishing()) {
				showDialog(DIALOG_SUBSCRIBLE_FAILURE);
			}
			
			return;
		case 111:
			if (!isFinishing()) {
				showDialog(DIALOG_SUBSCRIBLE_EXIST);
			}
			
			return;
		case 1000:
			showMsg = res.getString(R.string.account_overdue);
			break;
		default:
            showMsg = res.getString(R.string.err_no_network);
		}
		
		// Uses the base context so the toast does not depend on this finishing activity's window.
		ToastUtil.ToastLong(getBaseContext(), showMsg);
	}
	
	/**
	 * Ids for showDialog; onCreateDialog builds each one. Other ids, such as 100 used by the click
	 * listener, go to the superclass.
	 */
	private final int DIALOG_SUBSCRIBLE_FAILURE = 1;
	private final int DIALOG_TRY_READ_PAPER_ING = 2;
	private final int DIALOG_SUBSCRIBLE_SUCCESSS = 3;
	private final int DIALOG_SUBSCRIBLE_EXIST = 4;
	private final int DIALOG_WAITING_IN_QUEUE = 5;
	
	/**
	 * One task serves both subscribe and unsubscribe. Its type picks the progress text, builds the
	 * URL when none is given, and maps the parsed response code in onPostExecute.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, XmlResponse> {
		private int type = 0;
		private ProgressDialog reloadProgressDialog;
		
		public SubscribeTask(SubPaperInfoActivity activity, int type) {
			super();
			this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
			switch (type) {
			case DO_SUBSCRIBE:
				String waitmsg = getResources().getString(R.string.subing);
				String title = getResources().getString(R.string.title_wait);
				// An indeterminate, cancelable progress dialog; cancelling it only hides the
				// dialog, and the request keeps running.
				reloadProgressDialog = ProgressDialog.show(SubPaperInfoActivity.this, title, waitmsg, true, true);
				break;
			case DO_UNSUBSCRIBE:
				String waitmsg2 = getResources().getString(R.string.unsubing);
				String title2 = getResources().getString(R.string.title_wait);
				reloadProgressDialog = ProgressDialog.show(SubPaperInfoActivity.this, title2, waitmsg2, true, true);
				break;
			default:
				break;
			}
		}

		@Override
		protected XmlResponse doInBackground(String... params) {
			XmlResponse response = null;
			NetworkRequest requestEngine = new NetworkRequest(SubPaperInfoActivity.this);
			InputStream in = null;
			String requestUrl = params[0];
			XmlClass xmlClass = info.getXmlClass();
			
			String host = "http://api.example/orderif"; 
			// The URL is built here only when the button gave no href; a non-empty href is
			// requested unchanged.
			if (TextUtils.isEmpty(requestUrl)) {
				StringBuilder url = new StringBuilder();
				url.append(host);
				switch (type) {
				case DO_SUBSCRIBE:
					url.append("/orderif/sub.do");
					url.append("?");
					PersonalData person = PersonalDataUtils.getPersonalData(SubPaperInfoActivity.this);
					String isOnline = person.isOnline;
					String mobile = person.mobile;
					// The mobile number is added only when it is present and the user is online
					// ("1"). Without it the query starts with "?&canalid=", for example
					// host/orderif/sub.do?&canalid=A&sid=B&vpid=C.
					if (!TextUtils.isEmpty(mobile) && isOnline.equals("1")) {
						url.append("mbe=");
						url.append(mobile);
					}
					
					if (xmlClass != null) {
						// Relies on the order class's first element being an XmlCanal; its id and
						// service id identify the channel.
						XmlCanal xCanal = (XmlCanal) xmlClass.getElements().get(0);
						url.append("&canalid=");
						url.append(xCanal.getId());
						url.append("&sid=");
						url.append(xCanal.getServiceId());
					}
					break;
				case DO_UNSUBSCRIBE:
					url.append("/orderif/unsub.do");
					url.append("?");
					// The cr parameter is always 0.
					int code = 0;
					url.append("&cr=");
					url.append(code);
					break;

				default:
					break;
				}

				if (mItem != null) {
					url.append("&vpid=");
					url.append(mItem.getId());
				}
				
				requestUrl = url.toString();
			}

			try {
				in = requestEngine.buildRequestInputStream(requestUrl,
							"GET",
							null);
				
				in = Common.printInputStream(in);
		
				IXmlParser parser = new ResponseTypeXmlParser();
				// A null stream leaves response null, and onPostExecute treats null as an error.
				if(in!=null)
				response = (XmlResponse) parser.parse(in);
			} catch (NetworkConnectionException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(XmlResponse result) {
			// Once the activity is finishing, it returns before any UI work.
			if (isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				
				return;
			}
			
			if (reloadProgressDialog != null && reloadProgressDialog.isShowing()) {
				reloadProgressDialog.dismiss();
			}
			
			// -1 stands for "no response"; it never matches the server's success code 0.
			int code = -1;
			if (result != null) {
				code = result.getResponse_code();
			}
			
			switch (type) {
			case DO_SUBSCRIBE:
				
				// With an order class and any parsed response, payment starts whatever the
				// response code is. Without them, the screen refreshes and code 0 maps to
				// subscribe success while anything else, null included, maps to subscribe error.
				if(cuttentPayXmlClass!=null&&null!=result)
				{
					Log.e("+++++++code = "+result.getResponse_code());
					Log.e("+++++++bid = "+result.getBid());
					initPayData(result, cuttentPayXmlClass);
					return;
				}else{
					   refresh("0");
					   code = result == null ? RESPONSE_SUB_ERROR : (0 == result
				                .getResponse_code() ? RESPONSE_SUB_SUCCESS : RESPONSE_SUB_ERROR);
					   handleSubscribleResult(code);
				}
				break;
			case DO_UNSUBSCRIBE:
				// Server code 0 means unsubscribed. A null result keeps -1 and becomes
				// RESPONSE_UNSUB_ERROR.
				code = code == 0 ? RESPONSE_UNSUB_SUCCESS : RESPONSE_UNSUB_ERROR;
				handleSubscribleResult(code);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The info dialog is shown before the task starts, so it appears while the request is pending.
	 */
	final void doTryReadPaper(String url) {
		if (!isFinishing()) {
			showDialog(DIALOG_TRY_READ_PAPER_ING);
		}
		new LoadTryReadPaperTask(SubPaperInfoActivity.this).execute(url);
	}
	/**
	 * Fetches the try-read URL and returns the server response code as a string, or the sentinel
	 * "null" when the connection or the parsing failed. onPostExecute tells these apart by string
	 * comparison.
	 */
	private class LoadTryReadPaperTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Waits three seconds before sending the request.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			NetworkRequest requestEngine = new NetworkRequest(SubPaperInfoActivity.this);
			InputStream in = null;
			String code = "";
			try {
				in = requestEngine.buildRequestInputStream(params[0], "GET", null);
				in = Common.printInputStream(in);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			if (in == null) {
				Log.i("make the connection failure when load the paper info");
				return "null";
			}
			
			IXmlParser parser = new ResponseTypeXmlParser();
			XmlResponse response = null;
			try {
				response = (XmlResponse) parser.parse(in);
			} catch (Exception e) {
				Log.w("Parser xml failure when load the paper info");
				response = null;
			}
			
			if (response == null) {
				Log.i("The response contains no data");
				
				return "null";
			}
		
			Log.v("response code:"+response.getResponse_code());
			// For example, a response code of 0 becomes "0", which onPostExecute turns into
			// refresh("0").
			code = "" + response.getResponse_code();
			return code;
		}
		SubPaperInfoActivity activity;
		LoadTryReadPaperTask(SubPaperInfoActivity activity){
			this.activity = activity;
		}
		@Override
		protected void onPostExecute(final String code) {
			if (activity.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				return;
			} 
			if(code.equals("0"))
			refresh("0");
			else if (code.equals("null")) {
				ToastUtil.ToastShort(getBaseContext(),  R.string.err_no_network);
			} else {
				ToastUtil.ToastShort(getBaseContext(),  R.string.loadpapreroor);
			}
		}
	}
	
	/**
	 * Click handler for the action buttons. It acts only when Common.checkNetWorkState is true and
	 * Common.isCMMMDefaultAPNAvailable is false; otherwise it shows dialog 100, which
	 * onCreateDialog hands to the superclass.
	 */
	class OnBtnClickListener implements View.OnClickListener {
		XmlButton xButton;
		
		final SubPaperInfoActivity activity;
		
		public OnBtnClickListener(SubPaperInfoActivity activity, XmlButton xButton) {
			super();
			this.activity = activity;
			this.xButton = xButton;
		}

		@Override
        public void onClick(View v) {
			// With an XmlButton, the server's button type and href choose the action; without one,
			// the view id does.
			if (Common.checkNetWorkState(SubPaperInfoActivity.this) && !Common.isCMMMDefaultAPNAvailable(SubPaperInfoActivity.this)) {
				if (xButton != null) {
					
					// 按钮类型: 1001 订阅, 1002 试读, 1003 退订
					switch (xButton.getButtonType()) {
	                case 1002:
	                	String href = xButton.getHref();
	                	doTryReadPaper(href);
	                	break;
	               
	                case 1001:
	                	doSubscribe(xButton.getHref());
	                    break;
	                    
	                case 1003:
	                	 doUnSubscribe(xButton.getHref());
	                	 break;
					}
				} else {
					switch (v.getId()) {
		                case R.id.btnTryRead:
		                	doTryReadPaper(xButton.getHref());
		                	break;
		                // Renew and subscribe both pass null, so SubscribeTask builds the
		                // subscribe URL itself.
		                case R.id.btnRenew:
		                case R.id.btnSubscribe:
		                	doSubscribe(null);
		                    break;
		                case R.id.btnUnsubscribe:
			                doUnSubscribe(null);
			                break;
		                default:
		                	break;
		                }
				}
			} else {
				if(!isFinishing()) {
	            	showDialog(100);
	            }
			}
		}
	}
	
	/**
	 * Opens a new instance of this activity for the tapped recommendation. It passes the item's
	 * href as "url" and its id as "pid", the same extras that initUI and LoadPublicationInfoTask
	 * read.
	 */
	class OnPaperItemClickListener implements OnShelfItemClickListener {
		final SubPaperInfoActivity activity;
		
		OnPaperItemClickListener(SubPaperInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(View view, int position) {
			Log.d("mMagContentGrid.getAdapter()=" + activity.mRecommendGrid.getAdapter());
			// The grid's adapter is the MagGridAdapter built in renderView, and position indexes
			// its publication list.
			PublicationInfo pair = (PublicationInfo) ((MagGridAdapter) activity.mRecommendGrid.getAdapter()).getItem(position);
			Log.d("adapter = " + pair);
			Log.d("paper name = " + pair.getTitle());
			
			if (pair != null) {
				// start next activity
				Bundle bundle = new Bundle();
				String href = pair.getHref();
				bundle.putString("url", href);
				bundle.putString("pid", pair.getId());
				Intent intent = new Intent(SubPaperInfoActivity.this, SubPaperInfoActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Called by PayHandler for every SDK message, so a progress dialog never outlives a payment
	 * result.
	 */
	final void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	// 根据订购结果发起计费
	final void initPayData(XmlResponse xmlPage, XmlClass xmlClass) {
		if (xmlPage == null) {
			Log.w("Init pay data XmlPage is null");
			
		}
		if (xmlClass == null) {
			
			Log.w("Init pay data XmlClass is null");
		}
		XmlCanal canal = (XmlCanal) xmlClass.getElements().get(0);
		String chargePoint = canal.getCanal_serviceId();
		
		canal.getFee_factor();
		exOrderNo = xmlPage.getBid();
		Log.d("ChargePoint = " + chargePoint + ", exOrderNo = " + exOrderNo);
		if (exOrderNo == null) {
			exOrderNo = "360";
		}
		try {
			purchase.order(SubPaperInfoActivity.this, chargePoint, 1, true,
					listener);
		} catch (final Exception e) {
				
			e.printStackTrace();
		}
	}
	/**
	 * Creates the dialog lazily and sets its indeterminate state and message again before each
	 * show.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}
		
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
			mProgressDialog.show();
		}
	}
	
	/**
	 * Inflates the layout, looks up the views, starts loading the page and sets up the payment
	 * SDK. If the intent has no extras, finish is called, but the method still runs to the end.
	 */
	private void initUI() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.w("Exception when load the url from intent");
			finish();
		}
		
		setContentView(R.layout.paperinfo);
		cfgMgr = new ConfigureManager(this);
		prefs=new PaperSharePreference(this);
		mapFeeClass = new HashMap();
		//设置封面图片高度
		LinearLayout top=(LinearLayout)findViewById(R.id.layout_paperbg);
		// The cover strip height follows a 103:480 ratio of the screen width; a 480 px wide screen
		// gives 103 px, and a 1080 px one gives 1080*103/480 = 231 after integer division.
		top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, cfgMgr.getWidthPixels()*103/480));

		// 初始化主页面
		btnTryRead = (Button) findViewById(R.id.btnTryRead);
		btnRenew = (Button) findViewById(R.id.btnRenew);
		btnSubscribe = (Button) findViewById(R.id.btnSubscribe);
		btnUnsubscribe = (Button) findViewById(R.id.btnUnsubscribe);
		tvInfoText = (TextView) findViewById(R.id.tv_paper_info_text);
		tvTimeText = (TextView) findViewById(R.id.tv_paper_info_time);
		tvPaperName = (TextView) findViewById(R.id.tv_paper_info_paper);
		tvPrice = (TextView) findViewById(R.id.tv_paper_info_price);
		mRecommendGrid = (GridView) findViewById(R.id.gv_paper_info_recommend);
		
		if (extras != null) {
			String url = extras.getString("url");
			cacheFileId = extras.getString("pid");
			// Loading starts only while info is still null, so a call that finds info already set
			// does not start a second load.
			if(info==null){
				 info = new PublicationInfo();
				info.setHref(url);
				new LoadPublicationInfoTask(this, this).execute(url);
			}
		}
		
		/**
		 * 实例化支付结果处理
		 */
		PayHandler payhandler = new PayHandler(this, this);
		listener = new IAPListener(this, payhandler);
		/**
		 * 初始化计费代码
		 */
		purchase = Purchase.getInstance();
		// SDK setup errors are printed and swallowed, so the info screen still opens if payment
		// initialisation fails.
		try {
			purchase.setAppInfo("YOUR_APP_ID", "YOUR_APP_KEY");
		} catch (final Exception e) {
				
			e.printStackTrace();
		}
		/**
		 * 初始化计费 SDK
		 */
		try {
			purchase.init(SubPaperInfoActivity.this, listener);
		} catch (final Exception e) {
				
			e.printStackTrace();
		}
	}
	/**
	 * Reports a completed purchase to the server. The query carries canalid and a transinfo JSON
	 * object holding bid, br, transid, waresid and sign, and PayFeedbackTask sends it.
	 */
	final void payFeedback(String br) {
		StringBuilder url = new StringBuilder();
		url.append("http://api.example/adapterif");
    	url.append("/adapter/client_trans.do");
        // The fixed path holds no "?", so this branch always appends "?"; with no order class the
        // query then begins "?&transinfo=".
        if (url.indexOf("?") == -1) {
	      url.append("?");
        } else {
    	   url.append("&");
        }
        if (cuttentPayXmlClass != null) {
    	   XmlCanal xCanal = (XmlCanal) cuttentPayXmlClass.getElements().get(0);
	       url.append("canalid=");
	       url.append(xCanal.getId());
        }
        String sign = "";
        // The signature is the md5 of the plain concatenation of the fields and the key, for
        // example bid "B1", br "0", transid "T", waresid "W" give md5("B10TW" + key). A hashing
        // failure sends an empty sign.
        String receipt = exOrderNo + br + transid + waresid + "YOUR_APP_KEY";
        try {
    	    sign = Common.md5(receipt);
	    } catch (Exception e1) {
    	   sign = "";
	       e1.printStackTrace();
        }
        Log.d("sign = " + sign);
		// append param
	    StringBuilder params = new StringBuilder();
	    params.append("{");
	    params.append("\"bid\":\"");
	    params.append(exOrderNo);
	    params.append("\",");
	    params.append("\"br\":\"");
	    params.append(br);
	    params.append("\",");
	    params.append("\"transid\":\"");
	    params.append(transid);
	    params.append("\",");
		params.append("\"waresid\":\"");
		params.append(waresid);
		params.append("\",");
		params.append("\"sign\":\"");
		params.append(sign);
		params.append("\"");
		params.append("}");
		url.append("&transinfo=").append(params.toString());
		new PayFeedbackTask(this).execute(url.toString());
	}
	/**
	 * Sends the feedback URL through NetConnection, parses the reply as an XmlResponse and closes
	 * the stream in every case.
	 */
	private class PayFeedbackTask extends AsyncTask<String, Void, XmlResponse> {
		final SubPaperInfoActivity activity;
		PayFeedbackTask(SubPaperInfoActivity activity) {
			this.activity = activity;
		}
		@Override
		protected XmlResponse doInBackground(String... params) {
			XmlResponse result = null;
			String url = params[0];
			
			NetConnection netConn = new NetConnection(activity);
			InputStream in = null;
			try {
				in = netConn.requestGetInputStream(url);
				in = Common.printInputStream(in);
			} catch (ConnectionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(in == null) {
				Log.w("Request order input stream is null.");
				
				return result;
			}
			
			IXmlParser parser = new ResponseTypeXmlParser();
			try {
				result = (XmlResponse) parser.parse(in);
			} catch (Exception e) {
				Log.w("Parser xml failure when load the paper info");
				result = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(XmlResponse result) {
			super.onPostExecute(result);
			// No response stays an error. Code 0 refreshes the screen and maps to subscribe
			// success; any other code maps to -111, the same value as RESPONSE_SUB_ERROR.
			int code = RESPONSE_SUB_ERROR;
			if (result != null) {
				int resultCode = result.getResponse_code();
				if(resultCode==0){
						refresh("0");
			    }
				code = resultCode == 0 ? RESPONSE_SUB_SUCCESS : -111;
			} 
			handleSubscribleResult(code);
		}
		
	}

	/**
	 * Draws the cover as the image view's background, sized to the top layout's current width and
	 * height. Those measurements are 0 until the layout has been laid out.
	 */
	final void renderPaperCoverImage(Bitmap bitmap) {
		if (bitmap == null) {
			
			Log.w("Failure when load the paper cover image");
		} else {
			ImageView ivCover = (ImageView) findViewById(R.id.iv_pap_bg_img);
			RelativeLayout top=(RelativeLayout)findViewById(R.id.layout_top);
			//设置封面图片大小
			int width=top.getWidth();
			int height=top.getHeight();
			ivCover.setMaxHeight(height);
			ivCover.setMaxWidth(width);
			ivCover.setMinimumHeight(height);
			ivCover.setMinimumWidth(width);
			ivCover.setBackgroundDrawable(new BitmapDrawable(bitmap));
			ivCover.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Walks the page's top-level elements. Blocks of type 6 fill the item texts, the price and the
	 * recommendation grid; XmlButton elements show and wire the matching buttons. Fallback buttons
	 * are then chosen from the "from" extra and mItem. The notice flag, set when an item title
	 * equals the fixed notice title, suppresses price, frequency, order, recommendation and button
	 * handling for the rest of the walk, because it is declared outside the loop.
	 */
	final void renderView(XmlPage xmlPage) {
		if (xmlPage == null) {
			Log.w("Failure to load the data");
		} else {
			List<XmlObject> items = xmlPage.getElements();
			boolean isSubscribe = false;
			if (items != null) {
				Iterator<XmlObject> iterator = items.iterator();
				String title = null;
				boolean notice=false;
				 while(iterator.hasNext()){
					XmlObject object = iterator.next();
					if (object instanceof XmlBlock) {
						XmlBlock block = (XmlBlock) object;
						// 只处理刊物信息类型的 block
						if (block.getBlockType() != 6) {
							
							Log.w("The block type is not expected in paper info xml");
							continue;
						}
						
						// One image queue per block. Recommendation images are added while
						// iterating and fetched together after the loop.
						CacheImgAsyntaskQueue asyntaskQueue = new CacheImgAsyntaskQueue(this, this);
                        // parser item
						List<XmlObject> elements = block.getElements();
						List<PublicationInfo> publications = new ArrayList<PublicationInfo>();
						for (int i = 0; i < elements.size(); i++) {
							XmlObject element = elements.get(i);
							Log.e("mag info activity " + element);
							
							if (element instanceof XmlItem) {
								XmlItem xItem = (XmlItem) element;
								mItem = xItem;
								if (info == null) {
									info = new PublicationInfo();
								} 
								
								if (tvPaperName != null) {
									tvPaperName.setText(xItem.getTitle());
								}
								
								title = xItem.getTitle();
								paperName = title;
								info.setTitle(paperName);
								if(title.equalsIgnoreCase("温馨提示")){
									notice=true;
								}
								// The free-price text is the default; an XmlOrder later in the
								// same block can overwrite it with a real price.
								if(notice==false){
								mShowPaperPrice = "价格 ： 免费";
								if (tvPrice != null) {
									tvPrice.setText(mShowPaperPrice);
								}
								}
								
								isSubscribe = xItem.isSubscribe();
								List<XmlObject> list = xItem.getElements();
								Log.d("xml item id = " + xItem.getId() + ", title = " + xItem.getTitle() 
										+ ", type = " + xItem.getType());
								for (int j = 0; j < list.size(); j++) {
									String name = null;
									Log.d("-------mag item list = " + list.get(j));
									XmlObject obj = list.get(j);
									if (obj instanceof XmlImage) {
										XmlImage xImage = (XmlImage) obj;
										if (xImage != null && xImage.getSrc() != null) {
											info.setImgUrl(xImage.getSrc());
											// The cover is downloaded on every render, and
											// DownloadImageTask shows the cached copy first when
											// it exists.
											new DownloadImageTask(SubPaperInfoActivity.this).execute(xImage.getSrc());
										}
									} else if (obj instanceof XmlText) {
										XmlText xText = (XmlText) obj;
										name = xText.getName();
										Log.d("name = " + xText.getName() + ", value = " + xText.getText());
										
										// Matches the description label and the send-frequency
										// label by exact name; other text fields are only logged.
										if (name.equals("简介")) {
											if (tvInfoText != null) {
												tvInfoText.setText(xText.getText());
											}
										} else if (name.equals("发送频率")) {
											if(notice==false){
											if (tvTimeText != null) {
												String timeStr = "更新时间：" + xText.getText();
												tvTimeText.setText(timeStr);
											}
											}
										}
									} 
								}
								
							} else if (element instanceof XmlContentList) {
								XmlContentList xContentList = (XmlContentList) element;
								
								mapFeeClass.put("-1", null);
								Log.e("content list url = " + xContentList.getUrl());
							} else if (element instanceof XmlOrder) {
								if(notice==false){
								XmlOrder xOrder = (XmlOrder) element;
								List<XmlObject>  orderElements = xOrder.getElements();
								
								if (xOrder != null) {
									for (int k = 0; k < orderElements.size(); k++) {
										XmlClass xmlClass = (XmlClass) orderElements.get(k);
										Log.d("------------------ xmlClass = " + xmlClass);
										// With several classes, the last one wins for
										// cuttentPayXmlClass, info's class and the shown price.
										cuttentPayXmlClass =xmlClass;
										mapFeeClass.put(xmlClass.getFee_type()+"", xmlClass);
										info.setXmlClass(xmlClass);
										float price = 0.0f;
										if (xmlClass != null) {
											XmlCanal channel = (XmlCanal) xmlClass.getElements().get(0);
											float factor = channel.getFee_factor();
											// The price is factor times fee price; for example,
											// factor 0.5 and fee price 10 give 5.0, shown with the
											// currency text. Zero or a negative result shows the
											// free text.
											price = factor * channel.getFee_price();
										}
										
										if (price > 0.0f) {
											info.setPrice(price);
											mShowPaperPrice = "价格：" + price+"元";
										} else {
											info.setPrice(0.0f);
											mShowPaperPrice = "价格 ： 免费";
										}
										if (tvPrice != null) {
											tvPrice.setText(mShowPaperPrice);
										}
										Log.e("content list url = " + xmlClass.getContent_list_url());
									}
								} 
								}
							} else if (element instanceof XmlRecommend) {
								if(notice==false){
								XmlRecommend xItems = (XmlRecommend) element;
								List<XmlObject> itemObjs = xItems.getElements();
								if (itemObjs != null) {
									// 设置推荐刊物参数
									for (int m = 0; m < itemObjs.size(); m++) {
										XmlItem xItem = (XmlItem) itemObjs.get(m);
										PublicationInfo publication = new PublicationInfo();
										publication.setId(xItem.getId());
										publication.setTitle(xItem.getTitle());
										publication.setHref(xItem.getHref());
										publications.add(publication);
										String imgUrl = xItem.getImg();
										publication.setImgUrl(imgUrl);
										Log.d("publication " + publication.getTitle() + ", img = " + xItem.getImg()
												+ ", href = " + publication.getHref());
										asyntaskQueue.addCacheImage(IMAGE_TYPE_RECOMMEND, imgUrl);
									}
								}
								}
							} else if (element instanceof XmlEntity) {
								// NOT_HANDLE
							} else {
								// NOT_HANDLE
								Log.w("The mag info xml block template is not supported");
							}
							
						}
						
						// Starts fetching the queued recommendation images. The grid first shows
						// the publications without images, and handleResult adds each bitmap as it
						// arrives.
						asyntaskQueue.execute(null);
						recommendGridAdapter = new MagGridAdapter(this, publications);
						recommendGridAdapter.setOnShelfItemClickListener(new OnPaperItemClickListener(this));
						recommendGridAdapter.setKeyImgPrefix("key_paper_info_recommend_");
						mRecommendGrid.setAdapter(recommendGridAdapter);
					} else if (object instanceof XmlButton) {
						if(notice==false){
						// getInt returns 0 when "from" is absent; the value 2 hides the try-read
						// button.
						int from = getIntent().getExtras().getInt("from");
						XmlButton btn = (XmlButton) object;
						// 按钮类型: 1001 订阅, 1002 试读, 1003 退订
						switch (btn.getButtonType()) {
		                case 1002:
		                	// from 为 2 表示来自已订阅刊物
		                	if (from != 2) {
		                		if (!isSubscribe) {
			                		btnTryRead.setVisibility(View.VISIBLE);
			                		// 注册事件
			                		btnTryRead.setOnClickListener(new OnBtnClickListener(this, btn));
			                	}
		                	}
		                	break;
		               
		                case 1001:
		                	btnSubscribe.setVisibility(View.VISIBLE);
		                	// 注册事件
		                	btnSubscribe.setOnClickListener(new OnBtnClickListener(this, btn));
		                	break;
		                case 1003:
		                	// 取消订阅
		                	btnUnsubscribe.setVisibility(View.VISIBLE);
			                // 注册事件
			                	btnUnsubscribe.setOnClickListener(new OnBtnClickListener(this, btn));
			                    break;
		                }
						}
					}else if (object instanceof XmlContentList) {
						if(notice==false){
						String url = ((XmlContentList) object).getUrl();
					
						Log.e("content list url = " + url);
						TextUtils.isEmpty(url);
					} }else if (object instanceof XmlOrder) {
						if(notice==false){
						XmlOrder xOrder = (XmlOrder) object;
						List<XmlObject>  orderElements = xOrder.getElements();
						
						if (xOrder != null) {
							for (int i = 0; i < orderElements.size(); i++) {
								XmlClass xmlClass = (XmlClass) orderElements.get(i);
								Log.e("content list url = " + xmlClass.getContent_list_url());
							}
						}}
						}
				}
				// The fallback buttons use listeners with no XmlButton. Any listener set here
				// replaces one attached from an XmlButton earlier, so those clicks route by view
				// id and let SubscribeTask build its own URL.
				if(notice==false){
				Bundle extras = getIntent().getExtras();
    			int from = -1;
    			
    			if (extras != null) {
    				from = extras.getInt("from");
    			}
    			
				// from 为 2 表示来自已订阅刊物
				if (from == 2) {
					btnUnsubscribe.setVisibility(View.VISIBLE);
					btnUnsubscribe.setOnClickListener(new OnBtnClickListener(this, null));
				} else{
					
					if (mItem != null) {
						if (mItem.isSubscribe()) {
							if (cuttentPayXmlClass != null) {
								btnRenew.setVisibility(View.VISIBLE);
								btnRenew.setOnClickListener(new OnBtnClickListener(this, null));
							}
						} else {
							btnTryRead.setVisibility(View.VISIBLE);
							// 未订购
							btnSubscribe.setVisibility(View.VISIBLE);
							btnSubscribe.setOnClickListener(new OnBtnClickListener(this, null));
						}
					}
				} 
			}
			}  else {
				Log.e("The list is Empty!");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	/**
	 * Loads the page from the cache file only, never from the network. onPostExecute renders any
	 * cached page and then starts CacheXmlAsynTask to fetch and rewrite that file, and its result
	 * reaches handleResult and renderView. The constructor runs on the UI thread, which is why it
	 * can show the shared progress dialog.
	 */
	static class LoadPublicationInfoTask extends AsyncTask<String, Void, XmlPage> {
		final SubPaperInfoActivity activity;
		private String url;
		private String fileName = null;
		
		public LoadPublicationInfoTask(SubPaperInfoActivity activity, Context context) {
			this.activity = activity;
			if (activity.mProgressDialog == null) {
				activity.mProgressDialog = new ProgressDialog(context);
			}
			activity.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			activity.mProgressDialog.setCancelable(true);
			activity.mProgressDialog.setMessage(activity.getResources().getString(R.string.mag_load_content_list_msg));
			activity.mProgressDialog.show();
		}
		
		@Override
		protected XmlPage doInBackground(String... params) {
			url = params[0];
			InputStream in = null;
			XmlPage xmlPage = null;
			// A null url finishes the activity and returns a null page.
			if (url == null) {
				activity.finish();
			} else {
				if (!TextUtils.isEmpty(activity.cacheFileId)) {
					fileName = "paperinfo_" + activity.cacheFileId;
				} else {
					Log.e("can not get pid or vpid");
				}
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(activity.getCacheDir().getAbsolutePath());
				strBuilder.append(File.separator).append(fileName);
				// The path is published to the activity here, so later success handling can delete
				// the same file.
				activity.mCacheFilePath = strBuilder.toString();
				
				Log.i("mCacheFilePath = " + activity.mCacheFilePath);
				if (FileUtil.isExist(strBuilder.toString())) {
					// 存在缓存文件
					try {
						in = new FileInputStream(strBuilder.toString());
						
						IXmlParser xmlParser = new PageTypeXmlParser();
						xmlPage = (XmlPage) xmlParser.parse(in);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserException e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					Log.i("paper info subscribe.xml exist ");
				} 
			}
			
			return xmlPage;
		}
		
		@Override
		protected void onPostExecute(XmlPage result) {
			
			if (activity.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				
				return;
			} 
			
			if (result != null) {
				if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
					activity.mProgressDialog.dismiss();
				}
				activity.renderView(result);
				// 版本未变化时不再刷新
				if(activity.prefs.getRecommendVer()!=null&&activity.prefs.getRecommendVer().
						equals(activity.prefs.getStandTabLastModify())){
					return;
				}
			}  
			 Log.d("------refres paper info xml");
			 // 异步加载xml
			    new CacheXmlAsynTask(activity, activity, fileName, true).execute(url);	
		}
	}
	
	/**
	 * Reads the cover from the cache and always queues a network fetch afterwards, so a cached
	 * cover appears first and the downloaded one replaces it through handleResult.
	 */
	static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		final SubPaperInfoActivity activity;
		String url = null;
		boolean hasCache = false;
		private String fileName = null;
		
		DownloadImageTask(SubPaperInfoActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			url = params[0];
			if (url == null) {
				activity.finish();
			} else {
				String[] token = url.split("img.do");
				// The cache name comes from the text after "img.do" with "?", "=" and "&" turned
				// into "_"; for example ".../img.do?id=5&t=2" gives "paperinfo__id_5_t_2".
				fileName = "paperinfo_" + token[1].replace("?", "_").replace("=", "_").replace("&", "_");
				
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(activity.getCacheDir().getAbsolutePath());
				strBuilder.append(File.separator).append(fileName);
				InputStream in = null;
				if (FileUtil.isExist(strBuilder.toString())) {
					hasCache = true;
					// 存在缓存文件
					try {
						in = new FileInputStream(strBuilder.toString());
						bitmap = BitmapFactory.decodeStream(in);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						// Decoding out of memory is caught, so the task returns a null bitmap and
						// the cover comes only from the network fetch.
						System.gc();
						e.printStackTrace();
						Log.e("-----" + e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					Log.i("paper info image exist at cache.");
					if (bitmap == null) {
						
						Log.w("The response contains no data");
					} 
				} 
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (activity.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
				return;
			} else {
				if (result != null) {
					activity.renderPaperCoverImage(result);
				}
				
				// 从网络获取封面图
				CacheImgAsyntaskQueue asyntaskQueue = new CacheImgAsyntaskQueue(activity, activity);
				asyntaskQueue.addCacheImage(SubPaperInfoActivity.IMAGE_TYPE_ICON, url);
				asyntaskQueue.execute(null);
			}
		}
		
	}
	
	/**
	 * Receives payment SDK messages: what 10001 is a purchase result, 10002 an order query and
	 * 10003 an unsubscribe. arg1 is the SDK result code, and Purchase.getDescription turns it into
	 * the text for the inherited showDialog.
	 */
	public static class PayHandler extends IAPHandler{
		final SubPaperInfoActivity activity;
		
		public PayHandler(SubPaperInfoActivity activity, Activity context) {
			super(context);
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int action = msg.what;
			Integer obj2 = msg.arg1;
			activity.hideProgressDialog();
			switch (action) {
			case 10002:
				// 订单查询结果
				if (obj2 != 101) {
					showDialog("查询结果：", Purchase.getDescription(obj2));
					
					Log.e(Purchase.getReason(obj2));
				} else {
					
					showDialog("查询成功,该商品已购买", Purchase.getDescription(obj2));
				}
				break;
			case 10003:
				// 退订商品
				showDialog("已购商品退订", Purchase.getDescription(obj2));
				break;
			case 10001:
				// 购买结果
				if(msg.obj!=null){
					activity.transid="";
					activity.waresid="";
				@SuppressWarnings("unchecked")
				HashMap<String, String> tx = (HashMap<String, String>) msg.obj;
				// The trade and order ids are taken only when the map holds at least three
				// entries; otherwise transid and waresid stay empty for payFeedback.
				if (tx != null&&tx.size()>=3) {
					activity.transid= tx.get("TradeID");
					activity.waresid= tx.get("OrderId");
				}
				}
				// Only codes 102 and 104 count as a successful purchase and trigger server
				// feedback with br "0"; every other code just informs the user.
				if (obj2 != 102&&obj2 != 104) {
					// 计费失败, 提示用户
					showDialog("商品购买", Purchase.getDescription(obj2));
					Log.e(Purchase.getReason(obj2));
					
				} else {
					// 购买成功, 向服务器反馈
					activity.payFeedback("0");
				}
				
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Shared callback for the image queues and the XML cache task. Successful results with a
	 * bitmap are routed by their type tag. Successful results without a bitmap are taken as a
	 * refreshed XmlPage and rendered again. Failures go to App.handleExceptionResult.
	 */
	@Override
	public void handleResult(AsyncTaskResult result) {
		if (isFinishing()) {
			Log.w(getClass().getName() + " is finishing.");
			return;
		} else {
			// cancel the progress dialog
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result == null) {
			
			} else {
				if (result.isSuccess()) {
					if (result.getBitmap() != null) {
						 switch(result.getType()) {
                             case IMAGE_TYPE_ICON :
                                 renderPaperCoverImage(result.getBitmap()); 
                                 break;
                             case IMAGE_TYPE_RECOMMEND :
                                 // result.getInfo() is the key under which the adapter stores the
                                 // image, and notifyDataSetChanged redraws the grid with it.
                                 recommendGridAdapter.addImage(result.getInfo(), result.getBitmap());
                                 recommendGridAdapter.notifyDataSetChanged();
                                 break;
						 }
					} 
					
					if (result.getBitmap() == null && result.isSuccess()) {
						renderView((XmlPage) result.getXmlObject());
					}
				} else {
					if(!isFinishing()) {
						((App) getApplication()).handleExceptionResult(result);
					}
					
				}
			}
		}
	}
	
	/**
	 * Builds the managed dialogs that showDialog requests; the framework creates each id once and
	 * reuses it. The success dialog finishes the screen on OK, and the "already subscribed" dialog
	 * refreshes the screen before it dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SUBSCRIBLE_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_prompt)
					.setMessage(R.string.rechargetimeout)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			break;
		case DIALOG_TRY_READ_PAPER_ING:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_prompt);
			builder.setMessage(R.string.jumppage);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			dialog = builder.create();
			
			break;
		case DIALOG_SUBSCRIBLE_SUCCESSS:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.title_prompt)
			.setMessage(R.string.rechargesuccess)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
				    finish();
				}
			})
			.create();
			break;
		case DIALOG_WAITING_IN_QUEUE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.title_prompt)
			.setMessage(R.string.waitinqueue)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
				}
			})
			.create();
			break;
		case DIALOG_SUBSCRIBLE_EXIST:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.title_prompt)
			.setMessage(R.string.err_dingyue_exist)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					refresh("0");
		            dialog.dismiss();
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
