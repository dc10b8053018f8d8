/*
 * Lists the comments of one interactive topic, page by page, under its title and brief. The topic
 * arrives serialized in the intent. The first page is loaded by NetworkRequestAsyncTask, whose
 * result comes back through handleResult. Later pages are loaded by the inner LoadInteractInfoTask
 * when the footer is tapped. Both paths end in renderView. It turns a type-8 XML block into
 * TopicComment rows, appends them to the adapter and keeps a running count of loaded comments. It
 * shows the "load more" footer only while that count is below the server's total. Posting a
 * comment or picking refresh restarts the activity with the same intent.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.InteractInfoListAdapter;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.common.TopicComment;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.NetworkRequestAsyncTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.InteractiveTopicManagerImpl;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 交互话题评论列表
 * @ClassName: SubInteractInfoActivity 
 */
public class SubInteractInfoActivity extends Activity implements IAsyncTaskHandler {

	private ListView interactDetailListView = null;
	
	private View mFooterView = null;
	
	InteractInfoListAdapter mAdapter = null;
	
	/**
	 * Read from the intent extra "key_interact_topic_info" in initUI; it is also passed on to
	 * SubPostCommentActivity under the same key.
	 */
	InteractiveTopic mTopic;
	
	/**
	 * 1-based page number appended as the pageNum query parameter; only the footer click increases
	 * it.
	 */
	int mCurrentPageNum = 1;
	
	/**
	 * Running count of comments loaded so far, summed over every page that renderView accepts.
	 */
	int totalComments = 0;
	
	/**
	 * Request code for starting SubPostCommentActivity; POST_RESULT_OK is the result code that
	 * makes onActivityResult reload the list.
	 */
	public static final int POST_COMMENT_REQUEST = 1;
	public static final int POST_RESULT_OK = 2;
	public static final int POST_RESULT_CANCEL = 3;
	
	private void initUI() {
		Intent intent = getIntent();
		mTopic = (InteractiveTopic) intent.getExtras().getSerializable("key_interact_topic_info");
		
		// A topic with no href gets one built from its topic id; every page URL is this href plus
		// "&pageNum=N".
		if (TextUtils.isEmpty(mTopic.getTopicHref())) {
			String topicId = mTopic.getTopicId();
			mTopic.setTopicHref("http://msg.epaper-host.example/sjbmsg/mncp/iapwis/review.do?topicId="+topicId);
		}
		InteractiveTopicManagerImpl interactManager = new InteractiveTopicManagerImpl(this);
		// Passes the topic id to InteractiveTopicManagerImpl.readTopic each time the screen opens.
		interactManager.readTopic(mTopic.getTopicId());
		
		interactDetailListView = (ListView) findViewById(R.id.interact_info_comments_view_id);
		mAdapter = new InteractInfoListAdapter(this);
		
		// Footer View
		mFooterView = LayoutInflater.from(this).inflate(R.layout.list_view_foot, interactDetailListView, false);
		mFooterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The last adapter row's sequence number is compared with the loaded count; when
				// they match, a toast is shown instead of another request.
				if (((TopicComment)mAdapter.getItem(mAdapter.getCount()-1)).getSequenceNumer().equals(totalComments)) {
					ToastUtil.ToastShort(getBaseContext(), R.string.subinteract_info_last_view);
				}else {
					LoadInteractInfoTask task = new LoadInteractInfoTask(SubInteractInfoActivity.this);
					// The page number is raised before the request is sent, so it still counts as
					// used even if that page fails to load.
					mCurrentPageNum ++;
					String url = mTopic.getTopicHref() + "&pageNum="+String.valueOf(mCurrentPageNum);
					task.execute(url);
				}
				
			}
		});
		// On older Android, a footer must be added before setAdapter so the list wraps the adapter
		// for footers. It is removed at once so it stays hidden until renderView finds more pages.
		interactDetailListView.addFooterView(mFooterView,null, true);
		interactDetailListView.setAdapter(mAdapter);
		interactDetailListView.removeFooterView(mFooterView);
		
		((TextView)findViewById(R.id.subinteract_info_title_id)).setText(mTopic.getTopicTitle());
		
		setTitle(mTopic.getTopicTitle());
		
		((TextView)findViewById(R.id.subinteract_info_topic_brief_id)).setText(mTopic.getTopicText());
		
		// The activity is passed as its own result handler, so this first page is delivered to
		// handleResult, not to renderView directly.
		NetworkRequestAsyncTask async = new NetworkRequestAsyncTask(this, this, true, 1);
		String url = mTopic.getTopicHref() + "&pageNum="+String.valueOf(mCurrentPageNum);
		async.execute(url);
		
	}
	
	/**
	 * Finishing and restarting with the same intent discards all loaded pages and counts, and the
	 * new instance reloads from page 1.
	 */
	private void refreshCommentsList() {
		Intent intent = getIntent();
		// close this activity and reload it again.
		SubInteractInfoActivity.this.finish();
		SubInteractInfoActivity.this.startActivity(intent);
	}
	final void renderView(XmlPage rootPage) {
		// A null page comes from any failed load in LoadInteractInfoTask; it is only logged and
		// the list stays as it was.
		if (rootPage == null) {
			Log.w("Error occurs when load the interactive info");
		}else {
			List<?> elements = rootPage.getElements();
			
			if ((elements == null) || elements.isEmpty() || (elements.size() <= 0)) {
				Log.w("The interactive topic info xml template is not supported");
				return;
			}
			XmlBlock rootBlock = (XmlBlock) elements.get(0);
			// Only a first element whose block type is 8 is accepted; other templates are logged
			// and ignored.
			if (rootBlock.getBlockType() != 8) {
				Log.w("The interactive topic info xml template is not supported");
				return;
			}else {
				setTitle(rootBlock.getTitle());
				((TextView)findViewById(R.id.subinteract_info_title_id)).setText(rootBlock.getTitle());
				((TextView)findViewById(R.id.subinteract_info_topic_brief_id)).setText(rootBlock.getTopicBrief());
				List<TopicComment> commentList = new ArrayList<TopicComment>();
				// num is the number of items on this page and is also what gets added to
				// totalComments below.
				final int num = rootBlock.getNum();
				
				List<?> objectList = rootBlock.getElements();
				List<XmlItem> itemList = new ArrayList<XmlItem>();
				for (int i = 0; i < num; i++) {
					itemList.add((XmlItem)objectList.get(i));
				}
				
				for (int i = 0; i < num; i++) {
					TopicComment comment = new TopicComment();
					XmlItem item = (XmlItem) objectList.get(i);
					elements = item.getElements();
					// Each item needs at least four children, read in the order comment, date
					// time, mobile, sequence number. Shorter items are skipped but still counted
					// in num.
					if ((elements == null) || elements.isEmpty() || (elements.size() <4)) {
						continue;
					}
					XmlObject itemTmp = (XmlObject) elements.get(0);
					if (itemTmp instanceof XmlText) {
						comment.setComment(((XmlText) itemTmp).getText());
					}
					
					itemTmp = (XmlObject) elements.get(1);
					if (itemTmp instanceof XmlText) {
						comment.setDateTime(((XmlText) itemTmp).getText());
					}
					itemTmp = (XmlObject) elements.get(2);
					if (itemTmp instanceof XmlText) {
						comment.setMobile(((XmlText) itemTmp).getText());
					}
					
					itemTmp = (XmlObject) elements.get(3);
					if (itemTmp instanceof XmlText) {
						comment.setSequenceNumer(((XmlText) itemTmp).getText());
					}
					
					commentList.add(comment);
				}
				// The footer is taken off before appending and only put back below if more
				// comments remain, so it is never added twice.
				if (interactDetailListView.getFooterViewsCount() > 0) {
					interactDetailListView.removeFooterView(mFooterView);
				}
				mAdapter.append(commentList);
				mAdapter.notifyDataSetChanged();
				
				this.totalComments += rootBlock.getNum();
				
				// Example: totalnum 45 with 20 per page gives 20, then 40, with the footer kept,
				// then 45, when it is not re-added.
				if (totalComments < rootBlock.getTotalnum()) {
					interactDetailListView.addFooterView(mFooterView,null, true);
				}
				
			}
		}
	}
	@Override
	public void handleResult(AsyncTaskResult asyncResult) {
		if(asyncResult == null) {
			Log.w("Unexcepted async task null result object");
		} else if(!asyncResult.isSuccess()) { // exception occurred
			// if it has been finishing, then need not to handle
			// it.
			if(!isFinishing()) {
				((App) getApplication()).handleExceptionResult(asyncResult);
			}
		} else {
			
			XmlObject rootObject = asyncResult.getXmlObject();
			if ((rootObject != null) && (rootObject instanceof XmlPage)) {
				renderView((XmlPage) rootObject);
			}else {
				Log.w("Unexcepted async task result object");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful post reloads the list, so the new comment appears; a cancelled post
		// leaves it unchanged.
		if ((requestCode == POST_COMMENT_REQUEST)&&(resultCode == POST_RESULT_OK)) {
			refreshCommentsList();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subinteract_info);
		initUI();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.interact_detail_options, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The post option does nothing without a topic; otherwise it opens the post screen for a
		// result and continues to the super call.
		if (item.getItemId() == R.id.interact_detail_options_post_comment_id) {
			if(mTopic == null) {
				return false;
			}
			Intent intent = new Intent(SubInteractInfoActivity.this, SubPostCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("key_interact_topic_info", mTopic);
			intent.putExtras(bundle);
			startActivityForResult(intent, POST_COMMENT_REQUEST);
			
		}else if (item.getItemId() == R.id.interact_detail_options_refresh_id) {
			refreshCommentsList();
		}

		// Both handled options still fall through to the super call and return its result, not
		// true.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads one later page: the constructor shows a progress dialog, so it must be built on the UI
	 * thread. doInBackground fetches and parses, and onPostExecute hands the page to renderView.
	 */
	class LoadInteractInfoTask extends AsyncTask<String, Integer, XmlPage> {

		ProgressDialog pDialog = null;

		public LoadInteractInfoTask(Context ctx) {
			super();

			pDialog = new ProgressDialog(ctx);
			// The listener does nothing, so backing out of the cancelable dialog only hides it and
			// the request keeps running.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			pDialog.setCancelable(true);
			pDialog.setMessage(getResources().getString(R.string.subinteract_info_progress));
			pDialog.show();
		}

		@Override
		protected XmlPage doInBackground(String... params) {
			
			NetworkRequest request = new NetworkRequest(SubInteractInfoActivity.this);
			// send the request.
			InputStream xmlContentStream = null;
			try {
				xmlContentStream = request.buildRequestInputStream(params[0],
						"GET", null);
			} catch (Exception e) {
				Log.w("Exception occurs when execute the load interactive info!");
				return null;
			}
			if (xmlContentStream == null) {
				Log.w("Exception occurs when execute the load interactive info!");
				return null;
			}else {
				IXmlParser parser = new PageTypeXmlParser();
				XmlPage page = null;
				try {
					page = (XmlPage) parser.parse(xmlContentStream);
				} catch (Exception exc) {
					Log.w("Parser the xml failure when load the interact topic info");
					return null;
				} finally {
					try {
						xmlContentStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A page that parses but is not marked as a response is rejected the same way as a
				// parse failure.
				if (page == null || !page.isResponse()) {
					Log.w("Parser the xml failure when execute the load interactive info task");
					return null;
				}
				
				return page;
			}
		}

		@Override
		protected void onCancelled() {
			if ( (pDialog != null) && pDialog.isShowing() ) {
				pDialog.dismiss();
			}
			SubInteractInfoActivity.this.finish();
		}

		@Override
		protected void onPostExecute(XmlPage page) {
			// The result is dropped if the screen is already closing; its dialog goes with it.
			if (SubInteractInfoActivity.this.isFinishing()) {
				Log.w(this.getClass().getName()+(" is finishing."));
				if ( (pDialog != null) && pDialog.isShowing() ) {
					pDialog.dismiss();
				}
				return;
			}
			// The dialog is dismissed before rendering so it never stays over the updated list.
			if ( (pDialog != null) && pDialog.isShowing() ) {
				pDialog.dismiss();
			}
			renderView(page);
		}

	}
}
