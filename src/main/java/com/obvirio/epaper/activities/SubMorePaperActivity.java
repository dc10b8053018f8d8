/*
 * An expandable list screen that loads a category list XML page from the "url" launch extra, shows
 * its categories as groups, and fetches each group's papers the first time that group is clicked.
 * Every page load runs through LoadMoreXml, which reads a file in the app cache directory when one
 * exists and the network otherwise, parses it with PageTypeXmlParser, and hands the page on the UI
 * thread to renderView for the top level or renderCategoryPaperList for a group. It then queues
 * CacheXmlAsynTask to store that URL under the same cache name. Icons are requested through
 * CacheImgAsyntaskQueue with the activity as its IAsyncTaskHandler, and handleResult passes any
 * returned bitmap to renderImageView. GroupLoaded is shared state between rendering and
 * GroupClick: it decides whether a click starts a load.
 */
package com.obvirio.epaper.activities;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.PaperCategoryListAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SubMorePaperActivity extends ExpandableListActivity implements IAsyncTaskHandler {

    /**
     * Kind passed to addCacheImage for a top-level category icon, as requested in renderView for
     * type 10 blocks.
     */
    public static final int IMAGE_TYPE_CATEGORY = 0;

    /**
     * Kind passed to addCacheImage for an icon of a paper inside an expanded group.
     */
    public static final int IMAGE_TYPE_ITEM = 1;

    /**
     * Cache file name of the top-level page. onPostExecute passes the literal "more.xml" to
     * CacheXmlAsynTask, so the two must stay equal or the cached copy will never be found.
     */
    private final String fatherCacheName = "more.xml";

    /**
     * Absolute cache directory ending in a separator, set in initUI. It is null until then, and
     * initFather, initChild and LoadCategoryPaperListTasks all prefix file names with it.
     */
    String cacheFullPath;

    /**
     * Passed as the third task parameter. LoadMoreXml compares it against the literal "father", so
     * both must match.
     */
    private final String TYPE_FATHER = "father";

    private final String TYPE_CHILD = "child";

    /**
     * Group positions whose children are already in the adapter. Positions are boxed Integers, and
     * GroupClick finds them with contains, which compares by equals.
     */
    ArrayList<Integer> GroupLoaded = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }


    /**
     * Loads the top-level page with a progress dialog. The dialog is built on the parent
     * activity's context, as when this screen is hosted inside another activity.
     */
    private void initFather(String href) {
        String cacheName = cacheFullPath + fatherCacheName;
        LoadMoreXml task = new LoadMoreXml(SubMorePaperActivity.this, this.getParent(), true);
        // Parameter order read by LoadMoreXml.doInBackground: URL, cache file path, load type,
        // group position as a string (always "0" here).
        task.execute(href, cacheName, TYPE_FATHER, 0 + "");
    }

    /**
     * Builds the cache name from the last path segment of the group's href. For example, "a/b/42"
     * gives "more_child_42". An href with no slash gives lastIndexOf -1, so the whole href is
     * used. No dialog is shown because GroupClick has already marked the group as loading.
     */
    final void initChild(int groupPosition) {
        XmlItem item = (XmlItem) getExpandableListAdapter().getGroup(groupPosition);
        String href = item.getHref();
        String tempUrl = href.substring(href.lastIndexOf("/") + 1);
        String cacheName = "more_child_" + tempUrl;
        String filePath = cacheFullPath + cacheName;
        LoadMoreXml task = new LoadMoreXml(SubMorePaperActivity.this, this.getParent(), false);
        task.execute(href, filePath, TYPE_CHILD, groupPosition + "");
    }

    /**
     * The launch intent must carry extras holding a "url" string, or getExtras().getString fails
     * here.
     */
    private void initUI() {
        setContentView(R.layout.submorepaper);
        // Removes the default expand arrow of each group.
        getExpandableListView().setGroupIndicator(null);
        getExpandableListView().setOnGroupClickListener(new GroupClick(this));
        cacheFullPath = getCacheDir().getAbsolutePath() + File.separator;
        initFather(this.getIntent().getExtras().getString("url"));
    }

    /**
     * Fills group groupPosition from a fetched page. A null page means loading failed, and a toast
     * is shown. Blocks of type 3 also set the screen title, and blocks of types 3 and 11 both add
     * their items to datas. childs and childNum keep only the last matching block, so icons are
     * requested only for that block's items. Example: a type 3 block with 2 items followed by a
     * type 11 block with 3 items gives 5 rows and 3 icon requests.
     */
    final void renderCategoryPaperList(XmlPage paperPage, int groupPosition) {
        if (paperPage == null) {
            ToastUtil.ToastShort(getBaseContext(), R.string.netException);
            return;
        }

        List<XmlObject> blocks = paperPage.getElements();
        if (blocks == null || blocks.isEmpty() || blocks.size() <= 0) {
            Log.w("The paper list xml template is not supported");
            return;
        }
        int childNum = 0;
        List<XmlObject> childs = null;
        boolean isImageLoadTask = false;
        ArrayList<XmlItem> datas = new ArrayList<XmlItem>();
        for (int i = 0; i < blocks.size(); i++) {
            XmlBlock block = (XmlBlock) blocks.get(i);
            Log.e("child render XmlBlock " + "block type = " + block.getBlockType());
            Log.e("child render XmlBlock " + "type = " + block.getType());
            switch (block.getBlockType()) {
                case 3:
                    this.setTitle(block.getTitle());
                    childNum = block.getNum();
                    childs = block.getElements();
                    // Copies getNum() items rather than the list size, so the declared count must
                    // not exceed the number of elements.
                    for (int j = 0; j < childNum; j++) {
                        XmlItem data = (XmlItem) childs.get(j);
                        datas.add(data);
                    }
                    isImageLoadTask = true;
                    break;
                case 11:
                    childNum = block.getNum();
                    childs = block.getElements();

                    for (int j = 0; j < childNum; j++) {
                        XmlItem data = (XmlItem) childs.get(j);
                        datas.add(data);
                    }
                    isImageLoadTask = true;
                    break;
                default:
                    break;
            }

        }
        // No type 3 or 11 block was found, so the group is left unrecorded and a later click loads
        // it again.
        if (childs == null) {
            return;
        }
        PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
        adapter.initChild(datas, groupPosition);
        // Recording the position stops GroupClick from reloading this group.
        GroupLoaded.add(groupPosition);
        adapter.notifyDataSetChanged();
        // Execute the task since all the objects has been parsed correctly
        if (isImageLoadTask) {
            // Every item must hold at least two elements, with an XmlImage first. The first item
            // that breaks this ends the method before execute, so no icon for this group is
            // requested.
            CacheImgAsyntaskQueue imageQue = new CacheImgAsyntaskQueue(this, this);
            for (int i = 0; i < childNum; i++) {
                XmlItem item = (XmlItem) childs.get(i);
                List<XmlObject> elements = item.getElements();
                if (elements == null || elements.isEmpty() || elements.size() < 2) {
                    Log.w("The paper list xml template is not supported");
                    return;
                }

                XmlObject iconObj = (XmlObject) elements.get(0);
                if (!(iconObj instanceof XmlImage)) {
                    Log.w("The paper list xml template is not supported");
                    return;
                }
                String id = item.getId();
                String url = ((XmlImage) iconObj).getSrc();
                imageQue.addCacheImage(IMAGE_TYPE_ITEM, url);
            }
            // Starts one queue that downloads every collected icon URL.
            imageQue.execute(null);
        }
    }

    /**
     * Stores the bitmap in the adapter under the id taken from the task result's info, then
     * refreshes the list so rows with that id can show it.
     */
    final void renderImageView(String id, Bitmap bitmap) {
        if (id == null || bitmap == null) {
            Log.w("Unexcepted data when render the image view");
            return;
        }

        PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
        adapter.addImage(id, bitmap);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a top-level or group page. A type 10 block replaces the whole adapter with one group
     * per item. A type 11 block fills the group at position type, which LoadMoreXml passes as 0.
     */
    final void renderView(XmlPage paperPage, int type) {
        if (paperPage == null) {
            ToastUtil.ToastLong(getBaseContext(), R.string.netException);
            Log.w("Error occurs when load subscribe more category!");
            return;
        }

        List<XmlObject> blocks = paperPage.getElements();
        if (blocks == null || blocks.isEmpty() || blocks.size() <= 0) {
            Log.w("The more subscribe category list xml template is not supported");
            return;
        }

        for (int i = 0; i < blocks.size(); i++) {
            XmlBlock block = (XmlBlock) blocks.get(i);
            // Category items take their label from their XmlText with its size in brackets, for
            // example "Sports" with size 12 becomes "Sports(12)". That string becomes both the
            // text and the item title. The parsed page is changed in place, and each page is
            // parsed fresh, so the suffix is added once per load.
            if (block.getBlockType() == 10) {
                int num = block.getNum();
                List<XmlObject> items = block.getElements();
                List<XmlItem> datas = new ArrayList<XmlItem>();
                for (int j = 0; j < num; j++) {
                    XmlItem item = (XmlItem) items.get(j);

                    // Set title for the objects
                    List<XmlObject> subList = item.getElements();
                    if (subList != null) {
                        for (int k = 0, size = subList.size(); k < size; k++) {
                            XmlObject obj = (XmlObject) subList.get(k);
                            if (obj == null) {
                                continue;
                            }

                            if (obj instanceof XmlText) {
                                XmlText text = (XmlText) obj;
                                String textLabel = text.getText();
                                StringBuilder sb = new StringBuilder(textLabel);
                                sb.append("(").append(text.getSize()).append(")");
                                text.setText(sb.toString());
                                item.setTitle(sb.toString());
                                continue;
                            }

                            if (obj instanceof XmlImage) {
                                XmlImage image = (XmlImage) obj;
                                String url = image.getSrc();
                                // Each category image gets its own queue, which is started at
                                // once.
                                CacheImgAsyntaskQueue imageQue = new CacheImgAsyntaskQueue(this,
                                        this);
                                imageQue.addCacheImage(IMAGE_TYPE_CATEGORY, url);
                                imageQue.execute(null);
                            }
                        }
                    }
                    datas.add(item);
                }
                // A new adapter is installed each time a type 10 block is rendered, and the child
                // click listener is attached along with it.
                PaperCategoryListAdapter adapter = new PaperCategoryListAdapter(SubMorePaperActivity.this);
                adapter.init(datas);
                setListAdapter(adapter);
                getExpandableListView().setOnChildClickListener(
                        new ChildClickListener(this));
            } else if (block.getBlockType() == 11) {
                // Same flow as the type 3 and 11 branch of renderCategoryPaperList, with type used
                // as the group position.
                ArrayList<XmlItem> datas = new ArrayList<XmlItem>();
                int num = block.getNum();
                List<XmlObject> items = block.getElements();
                for (int j = 0; j < num; j++) {
                    XmlItem item = (XmlItem) items.get(j);
                    datas.add(item);
                }
                PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
                adapter.initChild(datas, type);
                GroupLoaded.add(type);
                adapter.notifyDataSetChanged();
                CacheImgAsyntaskQueue imageQue = new CacheImgAsyntaskQueue(this, this);
                for (int j = 0; j < num; j++) {
                    XmlItem item = (XmlItem) items.get(j);
                    List<XmlObject> subList = item.getElements();
                    // Each item needs at least two elements with an XmlImage first. Otherwise the
                    // method returns before the queue is started.
                    if (subList == null || subList.isEmpty() || subList.size() < 2) {
                        Log.w("The paper list xml template is not supported");
                        return;
                    }

                    XmlObject iconObj = (XmlObject) subList.get(0);
                    if (!(iconObj instanceof XmlImage)) {
                        Log.w("The paper list xml template is not supported");
                        return;
                    }

                    String url = ((XmlImage) iconObj).getSrc();
                    imageQue.addCacheImage(IMAGE_TYPE_ITEM, url);

                }
                imageQue.execute(null);
            }
        }
    }

    /**
     * Only results that carry a bitmap change the screen.
     */
    public void handleResult(AsyncTaskResult result) {
        if (result.getBitmap() != null) {
            renderImageView(result.getInfo(), result.getBitmap());

        }
        result.getXmlObject();
    }

    /**
     * Loads a group's children the first time it is clicked and shows the adapter's loading state
     * until LoadMoreXml.onPostExecute clears it.
     */
    static class GroupClick implements ExpandableListView.OnGroupClickListener {
        final SubMorePaperActivity activity;

        GroupClick(SubMorePaperActivity activity) {
            this.activity = activity;
        }

        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (!this.activity.GroupLoaded
                    .contains(Integer.valueOf(groupPosition))) {
                PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) this.activity
                        .getExpandableListAdapter();
                if (adapter != null) {
                    adapter.setGroupLoading(groupPosition, true);
                }
                this.activity.initChild(groupPosition);
            }
            // Returning false lets the list expand or collapse the group as usual.
            return false;
        }
    }

    /**
     * Opens a detail screen for the clicked paper and passes the launch "from" value on to it.
     */
    static class ChildClickListener
            implements ExpandableListView.OnChildClickListener {
        final SubMorePaperActivity activity;

        ChildClickListener(SubMorePaperActivity activity) {
            this.activity = activity;
        }

        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                    int childPosition, long id) {
            XmlItem item = (XmlItem) parent.getExpandableListAdapter().getChild(groupPosition,
                    childPosition);
            if (item == null) {
                Log.w("Unexcepted click item when click the paper item");
                return false;
            }
            Intent intent = null;
            int fromType = -1;
            // With no launch extras, "from" stays -1. When extras exist but have no "from" key,
            // Bundle.getInt gives 0.
            Bundle launchExtras = this.activity.getIntent().getExtras();
            if (launchExtras != null) {
                fromType = launchExtras.getInt("from");
            }
            int type = item.getMediaType();


            Bundle extras = new Bundle();
            extras.putString("url", item.getHref());
            extras.putString("disable", "1");
            extras.putInt("from", fromType);
            extras.putString("pid", item.getId());


            // A media type of 0 opens the paper info screen and 1 opens the magazine info screen.
            // Any other type does nothing.
            switch (type) {
                case 0:
                    intent = new Intent(this.activity, SubPaperInfoActivity.class);
                    break;
                case 1:
                    intent = new Intent(this.activity, SubMagazineInfoActivity.class);
                    break;
                default:
                    return false;
            }

            intent.putExtras(extras);
            this.activity.startActivity(intent);
            return false;
        }
    }

    /**
     * Loads one page for either the top level or a group. type, url and position are set in
     * doInBackground and read in onPostExecute and onCancelled.
     */
    static class LoadMoreXml
            extends AsyncTask<String, Integer, XmlPage> {
        ProgressDialog pDialog = null;
        private String type;
        private String url;
        private String position;
        final SubMorePaperActivity activity;

        public LoadMoreXml(SubMorePaperActivity activity, Context context, boolean showProgressDialog) {
            this.activity = activity;
            // Only the top-level load passes true here, so pDialog stays null for group loads.
            if (showProgressDialog) {
                this.pDialog = new ProgressDialog(context);
                this.pDialog.setCancelable(true);
                this.pDialog.setMessage(activity.getResources().getString(R.string.pleaseWait));
                this.pDialog.show();
            }
        }


        protected XmlPage doInBackground(String... params) {
            this.url = params[0];
            String cacheFileName = params[1];
            this.type = params[2];
            this.position = params[3];

            // An existing cache file always wins over the network, so the network is read only
            // when no cached copy exists.
            boolean cacheExists = new File(cacheFileName).exists();
            InputStream in = null;
            XmlPage page = null;

            try {
                if (cacheExists) {
                    in = new FileInputStream(cacheFileName);
                } else {
                    in = new NetworkRequest(this.activity)
                            .buildRequestInputStream(this.url, "GET", null);
                    in = Common.printInputStream(in);
                }

                if (in == null) {
                    return null;
                }

                PageTypeXmlParser parser = new PageTypeXmlParser();
                page = (XmlPage) parser.parse(in);
                // A page is returned only if it parsed and reports isResponse. Every failure path
                // returns null, and the render methods treat null as a network error.
                if ((page != null) && (page.isResponse())) {
                    return page;
                }
                Log.w("Parser the xml failure when execute the load interactive list task");
                return null;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.w("load more paper from cache exception. " + e);
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                Log.w("load more paper from network exception. " + e);
                return null;
            } finally {
                // Closes whichever stream was opened, whether from the cache or the network, on
                // every exit path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Cancelling the top-level load leaves nothing to show, so the screen is closed.
         */
        protected void onCancelled() {
            if (this.type.equals("father")) {
                this.pDialog.dismiss();
                this.activity.finish();
            }
        }

        /**
         * Always dismisses the dialog first, then renders. It then starts CacheXmlAsynTask for the
         * same URL, whether the page came from the cache, the network, or failed.
         */
        protected void onPostExecute(XmlPage result) {
            if ((this.pDialog != null) && (this.pDialog.isShowing())) {
                this.pDialog.dismiss();
            }
            if (this.type.equals("father")) {
                this.activity.renderView(result, 0);
                CacheXmlAsynTask cacheClass = new CacheXmlAsynTask(this.activity, this.activity, "more.xml", true);
                cacheClass.execute(new String[]{this.url});
            } else {
                int pos = -1;
                if (!TextUtils.isEmpty(this.position)) {
                    // The position string was produced from an int in initChild, so parseInt gets
                    // a valid number.
                    pos = Integer.parseInt(this.position);
                }
                PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) this.activity
                        .getExpandableListAdapter();
                if ((adapter != null) && (pos != -1)) {
                    // Clears the group's loading state before rendering, so the indicator goes
                    // away even when the page failed.
                    adapter.setGroupLoading(pos, false);
                }

                this.activity.renderCategoryPaperList(result, pos);

                // Rebuilds the same name as initChild, so the next load of this group reads the
                // stored copy.
                int start = this.url.lastIndexOf("/") + 1;
                String tempUrl = this.url.substring(start);
                StringBuilder sb = new StringBuilder().append("more_child_").append(tempUrl);

                CacheXmlAsynTask cacheClass = new CacheXmlAsynTask(this.activity, this.activity, sb.toString(), true);
                cacheClass.execute(new String[]{this.url});
            }

        }
    }

    /**
     * Loads one group's page, always from the network. params are the URL and the group position
     * as an integer string, which onPostExecute passes to renderCategoryPaperList.
     */
    public static class LoadCategoryPaperListTasks
            extends AsyncTask<String, Integer, XmlPage> {
        ProgressDialog pDialog = null;

        Context mContext;

        String url;

        private String position;

        boolean hasCache = false;

        boolean shouldCache = false;
        final SubMorePaperActivity activity;

        public LoadCategoryPaperListTasks(SubMorePaperActivity activity, Context context, boolean skipDialog) {
            this.activity = activity;
            // With skipDialog set, pDialog and mContext stay null, and onPostExecute checks
            // pDialog for that case.
            if (skipDialog) {
                return;
            }
            this.mContext = context;
            this.pDialog = new ProgressDialog(context);
            this.pDialog.setCancelable(true);
            this.pDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
            this.pDialog.show();
        }

        protected XmlPage doInBackground(String... params) {
            XmlPage page;
            this.url = params[0];
            this.position = params[1];
            InputStream in = null;
            page = null;
            // The URL must contain a slash. Otherwise indexOf gives -1 and substring throws before
            // the try block.
            int end = this.url.indexOf("/");
            String cacheFileName = this.url.substring(end);
            cacheFileName = this.activity.cacheFullPath + cacheFileName;

            boolean cacheExists = new File(cacheFileName).exists();

            NetworkRequest request = new NetworkRequest(this.activity.getBaseContext());
            try {
                in = request.buildRequestInputStream(this.url, "GET",
                        null);
                if (in == null) {
                    Log.w("Exception occurs when execute the load paper list task!");
                    return null;
                }

                PageTypeXmlParser parser = new PageTypeXmlParser();
                try {
                    page = (XmlPage) parser.parse(in);
                    if ((page != null) && (page.isResponse())) {
                        return page;
                    }
                } catch (Exception e) {
                    Log.w("Parser the xml failure when load the paper info");
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.w("Parser Exception occurs when execute the load paper list task!");
                return null;
            } catch (Exception e) {
                Log.w("Exception occurs when execute the load paper list task! " +
                        e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(XmlPage result) {
            if (this.pDialog != null) {
                this.pDialog.dismiss();
            }
            this.activity.renderCategoryPaperList(result, Integer.parseInt(this.position));
        }
    }

    /**
     * Loads an item bitmap only from the cache file "onlinepaper_" plus the item id, returning
     * null when that file is absent.
     */
    static class LoadImageTask
            extends AsyncTask<String, Integer, Bitmap> {
        String itemId = null;

        String url = null;

        boolean hasCache = false;
        final SubMorePaperActivity activity;

        public LoadImageTask(SubMorePaperActivity activity, String itemId) {
            this.activity = activity;
            this.itemId = itemId;
        }

        protected Bitmap doInBackground(String... params) {
            FileInputStream in = null;
            this.url = params[0];
            Bitmap bitmap = null;
            boolean cacheExists = FileUtil.isExist(this.activity.getCacheDir().getAbsolutePath()
                    + File.separator + "onlinepaper_" + this.itemId);
            if (!cacheExists) {
                return bitmap;
            }

            this.hasCache = true;
            try {
                in = new FileInputStream(this.activity.getCacheDir().getAbsolutePath()
                        + File.separator
                        + "onlinepaper_" + this.itemId);
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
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
            return bitmap;
        }


        /**
         * Only a decoded bitmap reaches the adapter. A null result changes nothing on screen.
         */
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                this.activity.renderImageView(this.itemId, bitmap);

            }
        }

    }
}
