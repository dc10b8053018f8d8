/*
 * Hosts the subscription home screen: a header sized from screen width, a NavView tab bar, and a
 * container that shows one embedded activity at a time. On creation, LoadStandTabTask renders any
 * cached tab list and starts a network refresh whose result arrives through handleResult.
 * handleResult re-renders only when the page's last-modify value differs from the one stored in
 * preferences. Rendering builds a name-to-URL map and an ordered name list from the page's single
 * block, tags each nav view with its URL and opens the first tab. Moving to a tab reads its tag,
 * picks a kind with checkView, and swaps the container to ViewOnlinePaperActivity or
 * SubMorePaperActivity through updateView.
 */
package com.obvirio.epaper.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.obvirio.epaper.App;
import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.NavBaseAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewSubscribeHomeActivity extends ActivityGroup implements IAsyncTaskHandler {
    private LocalActivityManager mActivityManager;

    private ViewGroup mStandContainer;

    private NavView mStandNavbar;

    private PaperSharePreference prefs;

    private ConfigureManager cfgMgr;

    /**
     * Maps tab name to tab URL and is rebuilt on each render; tabs that share a name keep only the
     * last URL.
     */
    private HashMap viewMap;
    
    /**
     * Tab names in nav order; its size (2 or 3) decides how checkView classifies a URL.
     */
    private List viewList
    ;
    /**
     * Package-visible so LoadStandTabTask can create, show and dismiss it.
     */
    ProgressDialog mProgressDialog;

    private NavView.MoveListener navMoveListener = new NavView.MoveListener() {
        @Override
        public void moveStart(View v) {
            // The tag is the tab URL set in renderSubscribeEntryCategory; a view with an empty or
            // missing tag is ignored.
            String url = (String) v.getTag();
            if (!TextUtils.isEmpty(url)) {
                // 根据url来判断是哪
            	int from =  checkView(url);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putBoolean("disable", true);
                // Kinds 0 and 2 share ViewOnlinePaperActivity and differ only in the cache file
                // name, while kind 1 opens SubMorePaperActivity with no cache key. "disable" is
                // true for these user moves and false for the first tab opened after rendering.
                if(from==0)
                {
                    bundle.putString("cache", "onlinepaper.xml");
                }else  if(from==2)
                {
                
                    bundle.putString("cache", "orders.xml");
                   
                }
                bundle.putInt("from", from);
                if(from==0||from==2)
                {
                	updateView(ViewOnlinePaperActivity.class, bundle);
                }
                else if(from==1)
                {
                    updateView(SubMorePaperActivity.class, bundle); 	
                }
                
                
                }
        }

        @Override
        public void moveEnd(View v) {

        }
    };

    /**
     * Latest refresh task started by LoadStandTabTask; being static, it outlives a single activity
     * instance and lets a new load cancel an old refresh.
     */
    static CacheXmlAsynTask LAST_TASK = null;
    /**
     * 0:推荐 1:更多 2:已订阅
     * @param url
     * @return
     */
    final int checkView(String url)
    {
    	//0:推荐 1:更多 2:已订阅
    	int from =0;
    	// With two tabs the first is kind 0 and the second kind 2: a URL equal to the second tab's
    	// gives 2, and an unmatched URL falls through to 0.
    	if(viewList.size()==2)
    	{
    		 for (int i = 0; i < viewList.size(); i++) {
    			 if(url.equals(viewMap.get(viewList.get(i))))
    	            {   
    	            	if(i==1) 
    	            	{
    	            		from=2;
    	            	}
    	            	return from;
    	            }
    			 
    		 }
    		 
    		 
    	}
    	// With three tabs the kind comes from the matching tab's label, per the mapping above. If
    	// the matching tab has another label, the second loop returns its position; for example,
    	// an unknown label on the third tab gives 2.
    	if(viewList.size()==3)
    	{
    		 for (int i = 0; i < viewList.size(); i++) {
    			 if(url.equals(viewMap.get(viewList.get(i))))
    	            {   
    	            	if(viewList.get(i).equals("推荐")) 
    	            	{
    	            		from=0;
    	            		return from;
    	            	}
    	            	if(viewList.get(i).equals("已订阅")) 
    	            	{
    	            		from=2;
    	            		return from;
    	            	}
    	            	if(viewList.get(i).equals("更多")) 
    	            	{
    	            		from=1;
    	            		return from;
    	            	}
    	            	
    	            	
    	            }
    	            
    			 
    		 }
    		 for (int i = 0; i < viewList.size(); i++) {
    			 if(url.equals(viewMap.get(viewList.get(i))))
    	            {   
    	            	
    	            	return i;
    	            	
    	            }
    			 
    		 }
    		 
    		 
    	}
    	// Any other tab count, or a URL that matches no tab, gives 0.
    	return from;
    }
    
    /**
     * Returns the text of the item's first element when it is an XmlText. A null item, no
     * elements, a non-text first element or null text each return an empty string and log a
     * warning.
     */
    private String fetchTextValue(XmlItem xmlItem) {
        String name = "";
        if (xmlItem == null) {
            Log.w("Fetch the text value error");
        }
        else {
            List<XmlObject> texts = xmlItem.getElements();
            if (texts == null || texts.size() <= 0) {
                Log.w("Fetch the text value error");
            }
            else {
                XmlObject t = texts.get(0);
                if (t instanceof XmlText) {
                    name = ((XmlText) t).getText();
                    if (name == null) {
                        Log.w("Fetch the text value error");
                        name = "";
                    }
                }
                else {
                    Log.w("Fetch the text value error");
                }
            }
        }
        return name;
    }

    /**
     * initial ui
     */
    private void initUI() {
        setContentView(R.layout.view_subscrible_home);
        cfgMgr = new ConfigureManager(this);

        prefs = new PaperSharePreference(this);
        // set header height
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.top_headerbar);
        // Header height keeps a 142:480 ratio to screen width using integer division; for example,
        // 720 px wide gives 720*142/480 = 213 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                cfgMgr.getWidthPixels() * 142 / 480);
        headerLayout.setLayoutParams(lp);
        mStandNavbar = (NavView) findViewById(R.id.stand_navbar);
        mStandNavbar.setSliderBgDown();
        mStandContainer = (ViewGroup) findViewById(R.id.stand_content);
        mActivityManager = this.getLocalActivityManager();
        loadStandTab();
    }

    private void loadStandTab() {
        StringBuilder entrySb = new StringBuilder();
        entrySb.append("http://ossif.paper.example/ossnaif").append("/naif/na.do");
        Log.debug("subscrible paper url = " + entrySb);
        // The progress dialog is built on the context returned by getParent().
        LoadStandTabTask loadStandTabTask = new LoadStandTabTask(this, getParent());
        loadStandTabTask.execute(entrySb.toString());
    }

    /*
     * render navBar
     */
    final void renderSubscribeEntryCategory(XmlPage entryCategory) {
        if (entryCategory == null) {
            Log.w("Failure when load subscribe entry category");
            return;
        }

        // store last modify currently
        String lastModify = entryCategory.getLastModify();
        Log.v("---------lastModify=" + lastModify + "-----------");
        // The last-modify value is stored before the template checks below, so handleResult
        // compares later refreshes against it even when this page is rejected.
        prefs.setStandTabLastModify(lastModify);
        List<XmlObject> xmlElements = entryCategory.getElements();
        // Only a page whose single element is a block of type 1 is rendered; anything else logs
        // and leaves the tabs as they were.
        if (xmlElements == null || xmlElements.isEmpty() || xmlElements.size() != 1) {
            Log.w("The subscribe entry category xml template is not supported");
            return;
        }
        XmlBlock xmlBlock = (XmlBlock) xmlElements.get(0);
        if (xmlBlock.getBlockType() != 1) {
            Log.w("The subscribe entry category xml template is not supported");
            return;
        }

        // The block's num, not the list length, sets how many items are read, and each entry is
        // cast to XmlItem.
        int itemNum = xmlBlock.getNum();
     
        List entryItems = xmlBlock.getElements();
    
        List<String> tabNames = new ArrayList<String>();
        HashMap <String ,String>map= new HashMap<String, String>();
        for (int i = 0; i < itemNum; i++) {
            XmlItem xmlItem = (XmlItem) entryItems.get(i);
            String name = fetchTextValue(xmlItem);
            tabNames.add(name);
            String url = xmlItem.getHref();
            // type=1 is added as a new query or as an extra parameter: "a/b" becomes "a/b?type=1"
            // and "a/b?x=2" becomes "a/b?x=2&type=1".
            if (url.indexOf("?") < 0) {
                url = url + "?type=1";
                
            } else {
                url = url + "&type=1";
            }
            
            map.put(name, url);
        }
        viewMap=map;
        viewList=tabNames;
        NavBaseAdapter navAdapter = new NavBaseAdapter(this, tabNames);
        mStandNavbar.setAdapter(navAdapter);
        int count = navAdapter.getCount();
        View[] navViews = mStandNavbar.getNavView();
        for (int i = 0; i < count; i++) {
        	
          
            // Set inside the loop, so the move listener is installed only when at least one tab
            // exists.
            mStandNavbar.setMoveListener(navMoveListener);
            if (navViews != null)
                navViews[i].setTag(map.get(tabNames.get(i)));
        }
        
        // onlinePaper
        String onlinePaperUrl = null;
        // The first tab opens at once as the online paper with "disable" false, sharing the
        // onlinepaper.xml cache with kind-0 moves.
        if (navViews != null)
            onlinePaperUrl = (String) navViews[0].getTag();
        if (!TextUtils.isEmpty(onlinePaperUrl)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", onlinePaperUrl);
            bundle.putBoolean("disable", false);
            bundle.putString("cache", "onlinepaper.xml");
            updateView(ViewOnlinePaperActivity.class, bundle);
            }
       	
    }

    @Override
    public void handleResult(AsyncTaskResult result) {
        // Results that arrive while the activity is finishing are dropped before any view is
        // touched.
        if (isFinishing()) {
            Log.w(getClass().getName() + " is finishing.");
            return;
        }
        // Dismissed for every result, since LoadStandTabTask leaves the dialog up when no cached
        // page existed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result == null) {
            Log.w("unexpected async task result");
        }
        else if (result.isSuccess()) {
        	Log.e("handle --------------------");
            XmlPage entryCategory = (XmlPage) result.getXmlObject();
            if (entryCategory == null) {
                Log.w("unexpection XmlPage is null");
            }
            else {
            	
                // judge this cache file whether exist by query last modify,if exist don't re-render
                if (prefs.getStandTabLastModify() != null
                        && prefs.getStandTabLastModify().equals(entryCategory.getLastModify())) {
                    Log.i("subscribe home stand tab don't need render");
                    return;
                }
                // Reached only when no last-modify was stored or the fresh page carries a
                // different one.
                mStandNavbar.refreshNavView();
	                renderSubscribeEntryCategory(entryCategory);
                
            }
        }
        
        else {
            if (isFinishing()) {
                return;
            }
            // Failed results go to the application object for shared error handling.
            App global = (App) getApplication();
            global.handleExceptionResult(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * switch view
     * 
     * @param cls
     * @param bundle
     */
    protected void updateView(Class cls, Bundle bundle) {

        // Each tab kind is started with its class's simple name as the id, so kinds 0 and 2 share
        // one slot. FLAG_ACTIVITY_CLEAR_TOP makes LocalActivityManager finish any activity already
        // under that id and start a fresh one with the new extras.
        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Window window = mActivityManager.startActivity(cls.getSimpleName(), intent);
        final View decorView = window.getDecorView();
        // The container then shows only the newly started activity's decor view.
        mStandContainer.removeAllViews();
        mStandContainer.addView(decorView);
        }
}
