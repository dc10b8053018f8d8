/*
 * Shows a wait dialog, then off the main thread reads a previously cached subscribe.xml from the
 * activity's cache directory and parses it into an XmlPage. Back on the main thread, a parsed
 * cached page is rendered at once. A CacheXmlAsynTask is then started on the same URL to refresh
 * subscribe.xml, with the activity passed in as both of its first two arguments. The progress
 * dialog and the running refresh task are shared with ViewSubscribeHomeActivity through its
 * mProgressDialog field and its static LAST_TASK.
 */
package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class LoadStandTabTask extends AsyncTask<String, Void, XmlPage> {

    /**
     * Kept from the first execute parameter so onPostExecute can hand it to the refresh task.
     */
    private String url;
    private final ViewSubscribeHomeActivity activity;

    public LoadStandTabTask(ViewSubscribeHomeActivity activity, Context context) {
        super();
        this.activity = activity;
        
        this.activity.mProgressDialog = new ProgressDialog(context);

        // The cancel listener does nothing, so dismissing the cancelable dialog with back leaves
        // this task and the later refresh running.
        this.activity.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        this.activity.mProgressDialog.setCancelable(true);
        this.activity.mProgressDialog.setMessage(this.activity.getResources().getString(R.string.PLEASE_WAIT));
        this.activity.mProgressDialog.show();
    }

    @Override
    protected XmlPage doInBackground(String... params) {
        // Only the first parameter is read, and calling execute with no arguments throws.
        url = params[0];
        String path = activity.getCacheDir().getAbsolutePath() + File.separator + "subscribe.xml";
        XmlPage cachedPage = null;
        if (FileUtil.isExist(path)) {
            // the stand tab already cached
            InputStream is = null;
            try {
                is = new FileInputStream(path);
                PageTypeXmlParser parser = new PageTypeXmlParser();
                // A missing file or a parse failure leaves cachedPage null, and the log below
                // still runs.
                XmlPage xmlPage = (XmlPage) parser.parse(is);
                cachedPage = xmlPage;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (ParserException e) {
                e.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("-------------subscribe.xml exist------------");
        }
        return cachedPage;
    }

    @Override
    protected void onPostExecute(XmlPage result) {
        if (activity.isFinishing()) {
            Log.w(getClass().getName() + " is finishing.");
            return;
        }
        if (result != null) {
            // With no cached page the dialog stays up here, and handleResult dismisses it when the
            // refresh finishes.
            if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
                activity.mProgressDialog.dismiss();
            }
            activity.renderSubscribeEntryCategory(result);
        }
        // cancel(false) stops a refresh still running from an earlier load without interrupting
        // its thread, so LAST_TASK holds only the newest refresh.
        if (ViewSubscribeHomeActivity.LAST_TASK != null
                && ViewSubscribeHomeActivity.LAST_TASK.getStatus() == Status.RUNNING) {
            ViewSubscribeHomeActivity.LAST_TASK.cancel(false);
        }
        CacheXmlAsynTask cacheXmlTask = new CacheXmlAsynTask(activity, activity, "subscribe.xml", true);
        cacheXmlTask.execute(url);
        ViewSubscribeHomeActivity.LAST_TASK = cacheXmlTask;
    }
}
