/*
 * Loads a magazine page from its cached XML copy off the main thread and hands the parsed page to
 * SubMagazineInfoActivity for rendering. It then starts a CacheXmlAsynTask that fetches the same
 * URL again under the same cache name. The caller passes the URL and the cache file name to
 * execute, in that order. Both are kept in fields because onPostExecute needs them after the
 * background step. The progress dialog opened in the constructor is dismissed here only when
 * cached data was rendered.
 */
package com.obvirio.epaper.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.core.CacheXmlAsynTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class LoadMagInfoTask extends AsyncTask<String, Void, XmlPage> {

    /**
     * Set in doInBackground; its text decides in onPostExecute whether the page is rendered as a
     * content list or as the info page.
     */
    String cacheFileName;
    
    String url;
    
    final SubMagazineInfoActivity activity;
    
    public LoadMagInfoTask(SubMagazineInfoActivity magInfoActivity, Context context) {
        super();
        activity = magInfoActivity;
        // The constructor runs on the thread that creates the task, normally the main thread, so
        // showing the dialog here is allowed.
        if(activity.mProgressDialog != null) {
            activity.mProgressDialog.show();
        }
    }
    
    @Override
    protected XmlPage doInBackground(String... params) {
        url = params[0];
        cacheFileName = params[1];
        XmlPage xmlPage = null;
        InputStream input = null;
        
        if(TextUtils.isEmpty(cacheFileName)) {
            Log.w("Unexpected cacheName is empty.");
            return xmlPage;
        }
        
        StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(activity.getCacheDir().getAbsolutePath());
        fileNameBuilder.append(File.separator).append(cacheFileName);
        
        if(!FileUtil.isExist(fileNameBuilder.toString())) {
            Log.w("Unexpected file not exist.");
            return xmlPage;
        }
        
        IXmlParser paperInfoParser = new PageTypeXmlParser();
        try {
            input = new FileInputStream(fileNameBuilder.toString());
            // On an open or parse failure xmlPage stays null, and the log line below still reports
            // the file as existing.
            xmlPage = (XmlPage)paperInfoParser.parse(input);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        Log.i("---------" + cacheFileName + " exist-------");
        
        return xmlPage;
    }

    protected void onPostExecute(XmlPage result) {

        // Returning here also skips the refresh download below.
        if(activity.isFinishing()) {
            Log.w(new StringBuilder(getClass().getName()).append(" is finishing.").toString());
            return;
        }
        
        if(result != null) {
            if(cacheFileName.contains(SubMagazineInfoActivity.CACHE_NAME_CONTENT_LIST)) {
                activity.renderContentList(result, cacheFileName);
            } else {
                activity.renderView(result);
            }
            // With no cached page nothing in this method closes the dialog.
            if(activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
                activity.mProgressDialog.dismiss();
            }
        } 
        
        Log.d("---------refresh = " + cacheFileName);
        
        // Runs whether or not a cached page was found, so a first visit with no cache still gets
        // its data from the network.
        CacheXmlAsynTask cacheXmlAsynTask = new CacheXmlAsynTask(activity, activity, cacheFileName, true);
        cacheXmlAsynTask.execute(new String[] {url});
    }
}
