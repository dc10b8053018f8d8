/*
 * Shows a list of online newspapers and magazines built from an XML page, reading the cache first
 * and then refreshing it from the network. initUI reads the intent's url and cache extras and
 * starts LoadPaperListTask, which parses the cached file in the background and renders it if
 * present. It then starts CacheXmlAsynTask unless the cached recommend list is already current.
 * Network pages and cover images come back through handleResult, which renders pages with
 * renderView and images with renderImageView; all these steps share mProgressDialog. A tap opens
 * the newspaper or magazine detail screen according to the item's media type.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.OnlinePaperListAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 加载在线杂志\报纸列表
 * 
 */

public class ViewOnlinePaperActivity extends Activity implements IAsyncTaskHandler {


	/**
	 * Image type passed to the queue for every cover image that renderView requests.
	 */
	public static final int IMAGE_TYPE_DEFAULT = 0;


	
	private ListView mListView;

	/**
	 * Holds the recommend-list version and the stand tab last-modify value; comparing them decides
	 * whether a refresh is needed.
	 */
	PaperSharePreference prefs;
	
	
	private void initUI(){
		setContentView(R.layout.activity_online_paper_list);
		mListView = (ListView)findViewById(R.id.online_paper_list_view);
		prefs = new PaperSharePreference(this);
		loadOnlinePaperList();
	}
	
	private void loadOnlinePaperList() {
		Bundle extra = getIntent().getExtras();
		String url = "";
		String cache="";

		// getExtras() must not be null here. A null cache name makes the background task skip the
		// cache and fetch straight from the network.
		url =extra.getString("url");
		cache=extra.getString("cache");

		// The parent activity is used as the progress dialog's context.
		LoadPaperListTask task = new LoadPaperListTask(ViewOnlinePaperActivity.this, this.getParent());
		task.execute(url,cache);
	}
	
	private void renderImageView(String info, Bitmap imgRes) {

		if (info == null || imgRes == null) {
			Log.w("Unexcepted data when render the image view");
			return;
		}
		// Relies on renderView having set an OnlinePaperListAdapter; the bitmap is stored with
		// info as its key.
		final OnlinePaperListAdapter adapter = (OnlinePaperListAdapter) mListView.getAdapter();
		adapter.addImage(info, imgRes);
		adapter.notifyDataSetChanged();
	}
	
	ProgressDialog mProgressDialog;
	class LoadPaperListTask extends AsyncTask<String, Void, XmlPage> {

		String cacheFileName;
		String url;
		public LoadPaperListTask(ViewOnlinePaperActivity activity, Context context) {
			// The dialog is created once and reused by later loads; each load applies its settings
			// again and shows it.
			if (activity.mProgressDialog == null) {
				activity.mProgressDialog = new ProgressDialog(context);
			}
			// Cancelling only hides the dialog; the empty listener stops neither this task nor any
			// refresh.
			activity.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			activity.mProgressDialog.setCancelable(true);
			activity.mProgressDialog.setMessage(activity.getResources().getString(
					R.string.pro_loading));
			activity.mProgressDialog.show();
		}

		@Override
		protected XmlPage doInBackground(String... params) {
			// The params are the url and then the cache file name; both are kept for
			// onPostExecute, which refreshes from url.
			url = params[0];
			XmlPage result = null;
			cacheFileName = params[1];
			Log.d("----onlinepaper cacheFileName = "+cacheFileName +", recommend lastModify = "+prefs.getRecommendVer() +", prefs = " + prefs.getStandTabLastModify());
				if(cacheFileName != null){
					StringBuilder sb = new StringBuilder();
					sb.append(getCacheDir().getAbsolutePath()).append(File.separator)
							.append(cacheFileName);

					// Reads cacheDir/cacheFileName; a missing file, a failed open or a parse error
					// leaves result null, and onPostExecute then fetches from the network.
					if (FileUtil.isExist(sb.toString())) {
						InputStream in = null;
						try {
							in = new FileInputStream(sb.toString());
							result = (XmlPage) new PageTypeXmlParser().parse(in);
							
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
						Log.i("---------" + cacheFileName + " exist-------");
					}
				}

			return result;
		}

		@Override
		protected void onPostExecute(XmlPage result) {
			if(ViewOnlinePaperActivity.this.isFinishing()){
				Log.w(getClass().getName() + " is finishing.");
				return;
			}

			// With a cached page the dialog closes at once; without one it stays up until
			// handleResult dismisses it after the network load.
			if(result != null){
				renderView(result);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// the cached recommend list is up to date, no refresh needed
				if("onlinepaper.xml".equals(cacheFileName) && prefs.getRecommendVer() != null  && prefs.getRecommendVer().equals(prefs.getStandTabLastModify())){
					
				}else{
					Log.d("---------refresh = "+cacheFileName);
					// Fetches url in the background and reports back through handleResult, with
					// this activity as the handler.
					CacheXmlAsynTask task = new CacheXmlAsynTask(ViewOnlinePaperActivity.this, ViewOnlinePaperActivity.this, cacheFileName, true);
					task.execute(url);	
				}
			}else{
				// Nothing was cached or parsed, so the list comes only from the network.
				Log.d("---------refresh = "+cacheFileName);
				CacheXmlAsynTask task = new CacheXmlAsynTask(ViewOnlinePaperActivity.this, ViewOnlinePaperActivity.this, cacheFileName, true);
				task.execute(url);
			}
		}
		
	}
	
	
	final void renderView(XmlPage xmlResult) {

		if (xmlResult != null) {

			XmlBlock block = null;

			List<XmlObject> rootElements = xmlResult.getElements();

			final List<XmlItem> resourceItems = new ArrayList<XmlItem>();
			boolean needDownImage = false;
			
			List<XmlObject> elements = null;
			
			int numOfItems = 0;
			// Block type 1 is ignored. Types 3 and 22 set the activity title and add their first
			// getNum() items. Any other type deletes onlinepaper.xml, whatever cache file this
			// screen uses.
			if (rootElements != null && !rootElements.isEmpty() && rootElements.size() > 0) {
				for(int i=0; i<rootElements.size();i++){
					block = (XmlBlock) rootElements.get(i);
					switch(block.getBlockType()){
					case 1:
						break;
					case 3:
					case 22:
						needDownImage = true;
						setTitle(block.getTitle());
						// numOfItems and elements keep only the last type 3 or 22 block seen, and
						// the image loop below reads them; resourceItems holds items from every
						// such block.
						numOfItems = block.getNum();
						elements = block.getElements();
						for (int j = 0; j < numOfItems; j++) {
							resourceItems.add((XmlItem) elements.get(j));
						}
						break;
					default:
						Log.w("The paper list xml template is not supported,no type fits.");
						delXmlCache();
						break;
					}
				}
			}else {
				Log.w("The paper list xml template is not supported");
			}

			OnlinePaperListAdapter adapter;

			// An adapter already on the list is reused, so a refresh replaces its items instead of
			// creating a new adapter.
			if (mListView.getAdapter() != null && mListView.getAdapter() instanceof OnlinePaperListAdapter) {
				adapter = (OnlinePaperListAdapter) mListView.getAdapter();
			}else{
				adapter = new OnlinePaperListAdapter(this);
				mListView.setAdapter(adapter);
			}
			if(adapter != null){
				adapter.init(resourceItems);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						XmlItem xmlItem = (XmlItem) ((OnlinePaperListAdapter) parent.getAdapter()).getItem(position);

						if (xmlItem == null) {
							Log.w("Unexcepted click item when click the paper item");
							return;
						} else {

							// from comes from this activity's own intent and is -1 without extras.
							// It is passed on together with the item's href as url, its id as pid
							// and disable set to true.
							Bundle extra = getIntent().getExtras();
							int mediaType = -1;
							
							int fromType = -1;
							if(extra != null ){
								fromType = extra.getInt("from");
							}
							mediaType = xmlItem.getMediaType();

							Intent intent = null;
							Bundle data = new Bundle();
							data.putString("url", xmlItem.getHref());
							data.putBoolean("disable", true);
							data.putInt("from", fromType);
							data.putString("pid", xmlItem.getId());
							// media type 0 is a newspaper, 1 a magazine
							switch (mediaType) {
							case 0:
								intent = new Intent(ViewOnlinePaperActivity.this, SubPaperInfoActivity.class);

								break;
							case 1:

								intent = new Intent(ViewOnlinePaperActivity.this,SubMagazineInfoActivity.class);

								break;
							}

							// Any media type other than 0 or 1 leaves intent null, so the tap does
							// nothing.
							if (intent != null) {
								intent.putExtras(data);
								ViewOnlinePaperActivity.this.startActivity(intent);
							}

						}

					}
				});
				adapter.notifyDataSetChanged();
			}
			if (needDownImage) {

				CacheImgAsyntaskQueue  queue = new CacheImgAsyntaskQueue(this, this);
	
				for (int i = 0; i < numOfItems; i++) {
					XmlItem xmlResItem = (XmlItem) elements.get(i);
					List<XmlObject> tmpList = xmlResItem.getElements();
					// Every item needs at least two children with an XmlImage first; the first
					// item that fails ends the whole method, so nothing in the queue is fetched.
					if (tmpList == null || tmpList.isEmpty()|| tmpList.size() < 2) {
						Log.w("The paper list xml template is not supported");
						return;
					}
					XmlObject xmlObject = tmpList.get(0);
	
					if (!(xmlObject instanceof XmlImage)) {
	
						Log.w("The paper list xml template is not supported");
						return;
					}
	
						XmlImage xmlResImg = (XmlImage) xmlObject;
						String imgUrl = xmlResImg.getSrc();
						// Each cover is queued by its src; the queue runs once after the loop, and
						// each bitmap comes back through handleResult.
						queue.addCacheImage(IMAGE_TYPE_DEFAULT,imgUrl);		
					}
	
					queue.execute(null);		
				}
			 
		}
		
		
		

	}

	
	private boolean delXmlCache(){
		boolean isSuccess = false;
		// Always targets onlinepaper.xml in the cache dir; returns true only when an existing file
		// was deleted.
		String fileStr = getCacheDir().getAbsolutePath()+"/onlinepaper.xml";
		File file = new File(fileStr);
		if (file.exists()) {
			isSuccess = file.delete();
			Log.e("delete onlinepaper.xml isOK = "+isSuccess);
		} else {
			Log.e("onlinepaper.xml is not exists");
		}
		return isSuccess;
	}

	
	
	@Override
	public void handleResult(AsyncTaskResult result) {
		
		if (this.isFinishing()) {

			Log.w(getClass().getName() + " is finishing.");
			return;
		}
		// Any result closes the progress dialog, whether it is a page refresh or an image.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (result != null) {
			if (result.isSuccess()) {
				if (result.getBitmap() != null) {
					Log.e("handle img--------------------"+result.getInfo());
					renderImageView(result.getInfo(), result.getBitmap());
				}
				
				if (result.getXmlObject() != null) {
					Log.e("handle --------------------");
					renderView((XmlPage) result.getXmlObject());
					// Stores the stand tab last-modify as the recommend version, so the next
					// cached load of onlinepaper.xml with matching values skips the network
					// refresh.
					prefs.setRecommendVer(prefs.getStandTabLastModify());
				}
			} else {
				
				if (!this.isFinishing()) {
					final App appInstance = (App) this.getApplication();
					// Failures go to the App's handleExceptionResult, and nothing is rendered.
					appInstance.handleExceptionResult(result);
				}
			}

		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		
		
	}
	
	/**
	 * A public static flag: when set, the next onStart reloads the list once and clears it.
	 */
	public static boolean isrefresh = false;
	@Override
	protected void onStart() {
		if(isrefresh){
			loadOnlinePaperList();
			isrefresh = false;
		}
		super.onStart();
	}
	

}
