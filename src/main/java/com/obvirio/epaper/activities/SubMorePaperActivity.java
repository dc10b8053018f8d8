package com.obvirio.epaper.activities;

import android.app.ExpandableListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.PaperCategoryListAdapter;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists subscription categories as an expandable list. The group rows come from the "father" page,
 * and each group's children are fetched the first time it is clicked.
 */
public class SubMorePaperActivity extends ExpandableListActivity implements IAsyncTaskHandler {

    public static final int IMAGE_TYPE_CATEGORY = 0;

    public static final int IMAGE_TYPE_ITEM = 1;

    /**
     * LoadMoreXml reads this file instead of the network whenever it already exists under
     * cacheFullPath. LoadMoreXml caches the father page again under the same name "more.xml".
     */
    private final String fatherCacheName = "more.xml";

    String cacheFullPath;

    /**
     * These literals must match the strings LoadMoreXml compares its type argument against.
     */
    private final String TYPE_FATHER = "father";

    private final String TYPE_CHILD = "child";

    /**
     * Positions of groups whose children have been rendered. GroupClick starts a fetch only for
     * positions not in this list.
     */
    ArrayList<Integer> GroupLoaded = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }


    private void initFather(String href) {
        String cacheName = cacheFullPath + fatherCacheName;
        // true makes the task show a progress dialog built on the parent activity. Child loads
        // show a per-group loading indicator instead.
        SubMorePaperActivity$LoadMoreXml task = new SubMorePaperActivity$LoadMoreXml(SubMorePaperActivity.this, this.getParent(), true);
        // All task arguments are strings, so the group position is passed as text. The father page
        // always uses 0.
        task.execute(href, cacheName, TYPE_FATHER, 0 + "");
    }

    final void initChild(int groupPosition) {
        XmlItem item = (XmlItem) getExpandableListAdapter().getGroup(groupPosition);
        String href = item.getHref();
        // The cache name is the last path segment of href; for example "x/cat/12.xml" gives
        // "more_child_12.xml". With no "/", the whole href is used. LoadMoreXml.onPostExecute
        // builds the same name when it caches, so the next load finds the file.
        String tempUrl = href.substring(href.lastIndexOf("/") + 1);
        String cacheName = "more_child_" + tempUrl;
        String filePath = cacheFullPath + cacheName;
        SubMorePaperActivity$LoadMoreXml task = new SubMorePaperActivity$LoadMoreXml(SubMorePaperActivity.this, this.getParent(), false);
        task.execute(href, filePath, TYPE_CHILD, groupPosition + "");
    }

    private void initUI() {
        setContentView(R.layout.submorepaper);
        getExpandableListView().setGroupIndicator(null);
        getExpandableListView().setOnGroupClickListener(new SubMorePaperActivity$GroupClick(this));
        // The trailing separator lets cache file names be appended directly.
        cacheFullPath = getCacheDir().getAbsolutePath() + File.separator;
        // The launching intent must carry a "url" extra.
        initFather(this.getIntent().getExtras().getString("url"));
    }

    /**
     * Fills the children of one group from block types 3 and 11. A null page means the load
     * failed, and a toast is shown.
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
            // For both types, getNum() sets how many elements are read, so it must not exceed
            // getElements().size(). Type 3 also sets the screen title.
            switch (block.getBlockType()) {
                case 3:
                    this.setTitle(block.getTitle());
                    childNum = block.getNum();
                    childs = block.getElements();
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
        // With no type 3 or 11 block, the group is not marked loaded, so the next click fetches
        // again.
        if (childs == null) {
            return;
        }
        // The adapter must already exist; it is created by renderView from the father page.
        PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
        adapter.initChild(datas, groupPosition);
        GroupLoaded.add(groupPosition);
        adapter.notifyDataSetChanged();
        // Execute the task since all the objects has been parsed correctly
        if (isImageLoadTask) {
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
            imageQue.execute(null);
        }
    }

    /**
     * Images are matched to list items by id. A null id or bitmap is logged and dropped.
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
     * A type 10 block builds the group list and a new adapter. A type 11 block fills the children
     * of the group at position type, which is 0 when called for the father page.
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
                                // The label becomes "text(size)"; for example "Sports" with size
                                // 12 gives "Sports(12)". The parsed XmlText is changed in place,
                                // so rendering the same page again would append the count twice.
                                StringBuilder sb = new StringBuilder(textLabel);
                                sb.append("(").append(text.getSize()).append(")");
                                text.setText(sb.toString());
                                item.setTitle(sb.toString());
                                continue;
                            }

                            if (obj instanceof XmlImage) {
                                XmlImage image = (XmlImage) obj;
                                String url = image.getSrc();
                                // Each category image gets its own queue, started straight away.
                                CacheImgAsyntaskQueue imageQue = new CacheImgAsyntaskQueue(this,
                                        this);
                                imageQue.addCacheImage(IMAGE_TYPE_CATEGORY, url);
                                imageQue.execute(null);
                            }
                        }
                    }
                    datas.add(item);
                }
                // Replaces any earlier adapter. The child click listener is installed only here.
                PaperCategoryListAdapter adapter = new PaperCategoryListAdapter(SubMorePaperActivity.this);
                adapter.init(datas);
                setListAdapter(adapter);
                getExpandableListView().setOnChildClickListener(
                        new SubMorePaperActivity$ChildClickListener(this));
            } else if (block.getBlockType() == 11) {
                ArrayList<XmlItem> datas = new ArrayList<XmlItem>();
                int num = block.getNum();
                List<XmlObject> items = block.getElements();
                for (int j = 0; j < num; j++) {
                    XmlItem item = (XmlItem) items.get(j);
                    datas.add(item);
                }
                PaperCategoryListAdapter adapter = (PaperCategoryListAdapter) getExpandableListAdapter();
                adapter.initChild(datas, type);
                // Marks the group loaded so that clicking it does not fetch its children again.
                GroupLoaded.add(type);
                adapter.notifyDataSetChanged();
                CacheImgAsyntaskQueue imageQue = new CacheImgAsyntaskQueue(this, this);
                for (int j = 0; j < num; j++) {
                    XmlItem item = (XmlItem) items.get(j);
                    List<XmlObject> subList = item.getElements();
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
     * Only results that carry a bitmap are shown. getInfo() is used as the item id.
     */
    public void handleResult(AsyncTaskResult result) {
        if (result.getBitmap() != null) {
            renderImageView(result.getInfo(), result.getBitmap());

        }
        result.getXmlObject();
    }
}
