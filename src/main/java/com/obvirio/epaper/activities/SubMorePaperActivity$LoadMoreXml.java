package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.PaperCategoryListAdapter;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Loads the father or a child page, from its cache file when present and otherwise from the
 * network. It then renders the page and starts rewriting the cache.
 */
class SubMorePaperActivity$LoadMoreXml
        extends AsyncTask<String, Integer, XmlPage> {
    ProgressDialog pDialog = null;
    private String type;
    private String url;
    private String position;
    final SubMorePaperActivity activity;

    /**
     * Only the father load passes true, so pDialog is non-null only for type "father".
     */
    public SubMorePaperActivity$LoadMoreXml(SubMorePaperActivity paramMorePaperCategoryActivity, Context context, boolean paramBoolean) {
        activity = paramMorePaperCategoryActivity;
        if (paramBoolean) {
            this.pDialog = new ProgressDialog(context);
            this.pDialog.setCancelable(true);
            this.pDialog.setMessage(paramMorePaperCategoryActivity.getResources().getString(R.string.pleaseWait));
            this.pDialog.show();
        }
    }


    /**
     * Argument order: url, cache file path, type ("father" or "child"), group position.
     */
    protected XmlPage doInBackground(String... paramVarArgs) {
        this.url = paramVarArgs[0];
        String cacheFileName = paramVarArgs[1];
        this.type = paramVarArgs[2];
        this.position = paramVarArgs[3];

        boolean bool = new File(cacheFileName).exists();
        InputStream localInputStream = null;
        XmlPage localXmlPage = null;

        try {
            // An existing cache file is always used here. The copy is refreshed afterwards by
            // CacheXmlAsynTask in onPostExecute, so the next open sees newer data.
            if (bool) {
                localInputStream = new FileInputStream(cacheFileName);
            } else {
                localInputStream = new NetworkRequest(this.activity)
                        .buildRequestInputStream(this.url, "GET", null);
                localInputStream = Common.printInputStream(localInputStream);
            }

            if (localInputStream == null) {
                return null;
            }

            PageTypeXmlParser localPageTypeXmlParser = new PageTypeXmlParser();
            localXmlPage = (XmlPage) localPageTypeXmlParser.parse(localInputStream);
            if ((localXmlPage != null) && (localXmlPage.isResponse())) {
                return localXmlPage;
            }
            Log.w("Parser the xml failure when execute the load interactive list task");
            return null;

        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
            Log.w("load more paper from cache exception. " + localFileNotFoundException);
            return null;

        } catch (Exception localException1) {
            localException1.printStackTrace();
            Log.w("load more paper from network exception. " + localException1);
            return null;
        } finally {
            // Closes either the file or the network stream. Errors on close are ignored.
            if (localInputStream != null) {
                try {
                    localInputStream.close();
                } catch (Exception localException3) {
                }
            }
        }
    }

    /**
     * Cancelling the father load closes the screen, because there is nothing to show without the
     * group list.
     */
    protected void onCancelled() {
        if (this.type.equals("father")) {
            this.pDialog.dismiss();
            this.activity.finish();
        }
    }

    protected void onPostExecute(XmlPage result) {
        if ((this.pDialog != null) && (this.pDialog.isShowing())) {
            this.pDialog.dismiss();
        }
        // The father page renders at position 0 and is re-cached as "more.xml", matching
        // fatherCacheName. This also runs after a failed load.
        if (this.type.equals("father")) {
            this.activity.renderView(result, 0);
            CacheXmlAsynTask cacheClass = new CacheXmlAsynTask(this.activity, this.activity, "more.xml", true);
            cacheClass.execute(new String[]{this.url});
        } else {
            // pos stays -1 when no position was passed. The loading indicator is then left
            // untouched.
            int pos = -1;
            if (!TextUtils.isEmpty(this.position)) {
                pos = Integer.parseInt(this.position);
            }
            PaperCategoryListAdapter localPaperCategoryListAdapter = (PaperCategoryListAdapter) this.activity
                    .getExpandableListAdapter();
            if ((localPaperCategoryListAdapter != null) && (pos != -1)) {
                localPaperCategoryListAdapter.setGroupLoading(pos, false);
            }

            this.activity.renderCategoryPaperList(result, pos);

            int start = this.url.lastIndexOf("/") + 1;
            String tempUrl = this.url.substring(start);
            // Uses the same "more_child_<last segment>" name as initChild, so the next open of
            // this group reads the cache.
            StringBuilder sb = new StringBuilder().append("more_child_").append(tempUrl);

            CacheXmlAsynTask cacheClass = new CacheXmlAsynTask(this.activity, this.activity, sb.toString(), true);
            cacheClass.execute(new String[]{this.url});
        }

    }
}
