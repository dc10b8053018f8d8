/*
 * Lists interactive discussion topics inside a MainActivity parent and opens a topic's detail
 * screen when it is tapped. onCreate builds the read-state manager, then initComponent wires up
 * the list and calls loadTopicList. That method shows a progress dialog and runs
 * LoadTopicAsyncTask, which calls back into handleResult; an XmlPage result goes to renderView,
 * which builds mTopicList and the parent's unread count. mShowAllTopic is flipped from the options
 * menu and chooses between all topics and the user's own on every load. onStart recounts unread
 * topics each time the screen comes back.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.App;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.InteractTopicListAdapter;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.LoadTopicAsyncTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.paper.IInteractiveTopicManager;
import com.obvirio.epaper.paper.InteractiveTopicManagerImpl;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.List;

public class ViewInteractiveListActivity extends Activity implements IAsyncTaskHandler {
	
	/**
	 * Id passed to showDialog when a load yields no topics; onCreateDialog builds the matching
	 * alert.
	 */
	private final int DIALOG_TOPIC_DATA_NONE = 1; 
	private TextView customTitleBar = null;
    private IInteractiveTopicManager mInteractiveTopicManager;
    /**
     * List of InteractiveTopic built by renderView; it stays null until the first successful
     * render, and onStart uses that to skip its recount.
     */
    private List mTopicList; 
    /**
     * When true, loads fetch all topics; when false, only the user's own. It also decides which
     * menu toggle is visible.
     */
    private boolean mShowAllTopic = true;
	
    
    private void initComponent(){
    	View view = View.inflate(this, R.layout.activity_interactive_list, null);
		setContentView(view);	
		customTitleBar = (TextView)view.findViewById(R.id.text_title_view);
		customTitleBar.setText(R.string.view_interactive_list);
		topicListView = (ListView) view.findViewById(R.id.interact_topic_listview);
		
		// The adapter starts empty and renderView fills it through initList; later code casts
		// getAdapter() back to InteractTopicListAdapter, so it must stay this type.
		topicListView.setAdapter(new InteractTopicListAdapter(this));
		topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				// A null item is only logged; otherwise the whole topic is serialized into the
				// extras under key_interact_topic_info for SubInteractInfoActivity.
				InteractiveTopic item= (InteractiveTopic) ((InteractTopicListAdapter)topicListView.getAdapter()).getItem(position);
				
				if(item == null){
					Log.w("Unexcepted click topic item when view interactive list");					
				}else{
					Intent intent = new Intent(ViewInteractiveListActivity.this, SubInteractInfoActivity.class);
					 Bundle bundle = new Bundle();
				     bundle.putSerializable("key_interact_topic_info", item);
				     intent.putExtras(bundle);
					startActivity(intent);
				}
				
			}
		});
		
		loadTopicList();
    }
    
    private ProgressDialog reloadProgressDialog;
	
	private void loadTopicList(){
		// The dialog is indeterminate and cancelable; cancelling only closes it, and the task
		// still runs and renders. The field keeps the latest dialog so handleResult can dismiss
		// it.
		reloadProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.pro_waiting), getResources().getString(R.string.pro_loading), true, true);
		
		// mShowAllTopic is the task's only parameter; this activity is the IAsyncTaskHandler that
		// receives the result.
		new LoadTopicAsyncTask(this,this).execute(mShowAllTopic);
	}
	
	private void renderView(XmlPage xmlPage){
		
		if(xmlPage==null){
			Log.w("Error occurs when load the interactive list");
			return;
		}else{
			List<XmlObject> rootElements = xmlPage.getElements();
			
			if(rootElements== null ||rootElements.isEmpty()||rootElements.size()<=0){
				Log.w("The interactive topic list xml template is not supported");
				return;
			}	
			
			boolean hasItemBlock = false;
			// Only the first root element is read, and it is cast to XmlBlock.
			XmlBlock topicBlock = (XmlBlock)rootElements.get(0);
			
			// block type 4 holds the topic items
			if(topicBlock.getBlockType() == 4){
				hasItemBlock = true;
				
			}
			
			if(!hasItemBlock){
				Log.w("The interactive topic list xml template is not supported");
				return;
			}

			
			int unreadTopicCount =0;
			
			final List<XmlObject> elements = topicBlock.getElements();
			// The loop is bounded by the block's declared count, not by elements.size().
			int numOfTopics = topicBlock.getNum();

			mTopicList = new ArrayList<InteractiveTopic>();
			
		    for(int j=0; j<numOfTopics;j++){
		    	
		    	final InteractiveTopic topic = new InteractiveTopic();
		    	
		    	XmlItem topicItem = (XmlItem)elements.get(j);
		    	
		    	topic.setTopicId(topicItem.getId());
		    	topic.setTopicHref(topicItem.getHref());
		    	
		    	List<XmlObject> xmlObjects = topicItem.getElements();
		    	// Items with fewer than three children are skipped entirely: they are neither
		    	// added nor counted as unread.
		    	if(xmlObjects==null||xmlObjects.isEmpty()||xmlObjects.size()<3){
					continue;
				}
		    	
		    	// Children 0, 1 and 2 are the title, the body text and the latest comment time; a
		    	// child that is not XmlText leaves that field unset.
		    	XmlObject xmlObject = xmlObjects.get(0);
		    	
		    	if(xmlObject instanceof XmlText){
		    		XmlText xmlTitle = (XmlText)xmlObject;
		    		topic.setTopicTitle(xmlTitle.getText());
		    	}
		    	
		    	xmlObject = xmlObjects.get(1);
		    	
		    	if(xmlObject instanceof XmlText){
		    		XmlText xmlDetail = (XmlText)xmlObject;
		    		topic.setTopicText(xmlDetail.getText());
		    	}
		    	
		    	xmlObject = xmlObjects.get(2);
		    	
		    	if(xmlObject instanceof XmlText){
		    		XmlText xmldateTime = (XmlText)xmlObject;
		    		topic.setLatestCommentTime(xmldateTime.getText());
		    		 // Unread is decided only when the time child is XmlText and a manager exists;
		    		 // without a manager no topic counts as unread.
		    		 boolean haveNoRead = (mInteractiveTopicManager != null&&!mInteractiveTopicManager.hasReadTopic(topic.getTopicId()));
				    if(haveNoRead){
		    			topic.setRead(false);
		    			// Example: three listed topics of which two are not known to the manager
		    			// as read give unreadTopicCount 2, which is reported to the parent
		    			// MainActivity after the loop.
		    			unreadTopicCount++;
		    		}
		    	}
		    	
		    	mTopicList.add(topic);
		    }
			
			
			
			((MainActivity)this.getParent()).notifyUnread(MainActivity.TYPE_INTERACTIVE_LIST, unreadTopicCount);
			
			((InteractTopicListAdapter)topicListView.getAdapter()).initList(mTopicList);
			((InteractTopicListAdapter)topicListView.getAdapter()).notifyDataSetChanged();
			
			// The unread count and the adapter are already updated when this alert appears, which
			// happens if every item was skipped or none was declared.
			if(mTopicList.size()==0){
				showDialog(DIALOG_TOPIC_DATA_NONE);
			}
			
			requestFocus();
		}
	}
	
	private ListView topicListView = null;

	/**
	 * Makes the window's root view focusable, also in touch mode, and gives it focus; it runs
	 * after loads, results and lifecycle callbacks.
	 */
	private void requestFocus(){
		
		if(getWindow().getDecorView()!=null){
			getWindow().getDecorView().setFocusable(true);
			getWindow().getDecorView().setFocusableInTouchMode(true);
			getWindow().getDecorView().requestFocus();
		}
		
	}
	
	@Override
	public void handleResult(AsyncTaskResult result) {
		Log.d("------------------------handle result------------------------");
		requestFocus();
		
		// The dialog is dismissed before the result is checked, so it also closes on failure or on
		// a null result.
		if(reloadProgressDialog!=null&&reloadProgressDialog.isShowing()){
			reloadProgressDialog.dismiss();
		}		
		if(result==null){
			Log.w("Unexcepted async task null result object");	
			return;
		}else if(!result.isSuccess()){		
			if(!this.isFinishing()){
				final App appInstance = (App)this.getApplication();
				Exception e = result.getException();
				// Exceptions other than NetworkConnectionException show message type 0; network
				// errors pass their own message type to the App toast helper. Nothing is shown if
				// the activity is finishing.
				if(!(e instanceof NetworkConnectionException)){
					appInstance.handleMessageByToast(0);
					Log.w("Network connection");
				}else{
					appInstance.handleMessageByToast(((NetworkConnectionException)e).getMsgType());
				}
			
			}
			return;
		}
		
		XmlObject xmlResult = result.getXmlObject();
		// Only an XmlPage is rendered; anything else, including null, is only logged.
		if(xmlResult!=null&& xmlResult instanceof XmlPage){
			renderView((XmlPage)xmlResult);
		}else{
			Log.w("Unexcepted async task result object");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The manager is created before initComponent starts the first load, and renderView checks
		// that load's topics against it.
		mInteractiveTopicManager = new InteractiveTopicManagerImpl(this);
		
		initComponent();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_TOPIC_DATA_NONE:
        	// This is a managed dialog: showDialog builds it here once and reuses it. The button
        	// listener is empty, so pressing the button only closes the alert.
        	dialog = new AlertDialog.Builder(this).setTitle(R.string.pro_waiting).setMessage(R.string.tips_fav_empty).setPositiveButton(R.string.pop_alert_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       
                     }
                }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    } 
	
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_show_more,menu);
			inflater.inflate(R.menu.menu_show_settings,menu);
		    return true;   
		}		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) { 
			
			// Any selected item reloads the list, including settings items that match neither
			// toggle; for those the current mode stays.
			if(item.getItemId() == R.id.menu_item_show_all){
				mShowAllTopic = true;
				customTitleBar.setText(R.string.view_interactive_list);
			}else if(item.getItemId() == R.id.menu_item_show_myown){
				mShowAllTopic = false;
				customTitleBar.setText(R.string.view_interactive_my_list);
			}
			
			loadTopicList();
			
			return true;
		}
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
		
			// Only the toggle that switches to the other mode is visible: in all-topics mode only
			// the own-topics item shows, and the reverse.
			menu.findItem(R.id.menu_item_show_all).setVisible(!mShowAllTopic);
			menu.findItem(R.id.menu_item_show_myown).setVisible((mShowAllTopic));
			
			return true;
		}

	@Override
	protected void onResume() {
		super.onResume();
		requestFocus();
		
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		// Before the first successful render there is nothing to recount.
		if(mTopicList==null){
			return;
		}
		
		int unreadTopicCount =0;
		// Each topic is checked again against the manager; read ones are marked read, and without
		// a manager every topic counts as read. The new count goes to the parent's badge.
		for(InteractiveTopic item:(List<InteractiveTopic>)mTopicList){
						
			boolean haveNoRead = (mInteractiveTopicManager != null&&!mInteractiveTopicManager.hasReadTopic(item.getTopicId()));
		    
			if(haveNoRead){
    			unreadTopicCount++;
    		}else{
    			item.setRead(true);
    		}
		}
		
		if(topicListView != null){
			((InteractTopicListAdapter)((topicListView)).getAdapter()).notifyDataSetChanged();
		}
		
		((MainActivity)getParent()).notifyUnread(MainActivity.TYPE_INTERACTIVE_LIST, unreadTopicCount);
		requestFocus();
		
	}

}
