package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches one category's paper list from the network and renders it into the group whose position
 * is the second argument.
 */
public class SubMorePaperActivity$LoadCategoryPaperListTasks
        extends AsyncTask<String, Integer, XmlPage> {
    ProgressDialog pDialog = null;

    Context mContext;

    String url;

    private String position;

    boolean hasCache = false;

    boolean shouldCache = false;
    final SubMorePaperActivity activity;

    /**
     * Passing true skips the dialog; mContext then stays null.
     */
    public SubMorePaperActivity$LoadCategoryPaperListTasks(SubMorePaperActivity paramMorePaperCategoryActivity, Context context, boolean paramBoolean) {
        activity = paramMorePaperCategoryActivity;
        if (paramBoolean) {
            return;
        }
        this.mContext = context;
        this.pDialog = new ProgressDialog(context);
        this.pDialog.setCancelable(true);
        this.pDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
        this.pDialog.show();
    }

    protected XmlPage doInBackground(String... paramVarArgs) {
        XmlPage localXmlPage1;
        this.url = paramVarArgs[0];
        // Must be a numeric string, because onPostExecute passes it to Integer.parseInt.
        this.position = paramVarArgs[1];
        InputStream localInputStream = null;
        localXmlPage1 = null;
        int end = this.url.indexOf("/");
        String cacheFileName = this.url.substring(end);
        cacheFileName = this.activity.cacheFullPath + cacheFileName;

        boolean bool = new File(cacheFileName).exists();

        NetworkRequest localNetworkRequest = new NetworkRequest(this.activity.getBaseContext());
        try {
            localInputStream = localNetworkRequest.buildRequestInputStream(this.url, "GET",
                    null);
            if (localInputStream == null) {
                Log.w("Exception occurs when execute the load paper list task!");
                return null;
            }

            PageTypeXmlParser localPageTypeXmlParser = new PageTypeXmlParser();
            try {
                localXmlPage1 = (XmlPage) localPageTypeXmlParser.parse(localInputStream);
                // Only a page reporting isResponse() is returned. Any other outcome returns null,
                // which renderCategoryPaperList reports with a network error toast.
                if ((localXmlPage1 != null) && (localXmlPage1.isResponse())) {
                    return localXmlPage1;
                }
            } catch (Exception localException2) {
                Log.w("Parser the xml failure when load the paper info");
                return null;
            } finally {
                try {
                    localInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.w("Parser Exception occurs when execute the load paper list task!");
            return null;
        } catch (Exception localException1) {
            Log.w("Exception occurs when execute the load paper list task! " +
                    localException1.getMessage());
        }
        return null;
    }

    /**
     * The dialog is dismissed before rendering, even when the result is null.
     */
    protected void onPostExecute(XmlPage result) {
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        this.activity.renderCategoryPaperList(result, Integer.parseInt(this.position));
    }
}
