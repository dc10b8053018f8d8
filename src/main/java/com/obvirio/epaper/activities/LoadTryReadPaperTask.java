/*
 * Asks the server for a trial read with one GET request and turns the answer into a status code
 * for the activity. doInBackground buffers the whole response, logs it as UTF-8 text, parses the
 * buffered bytes as response XML and returns its response code. It returns -1 when the connection,
 * the read or the parse gave nothing. onPostExecute maps the code: 0 resets the activity's query
 * counter and schedules QueryDownloadTimerTask polling, while -1 and any other code show two
 * different failure toasts.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class LoadTryReadPaperTask extends AsyncTask<String, Void, Integer> {

final SubMagazineInfoActivity activity;
    
    LoadTryReadPaperTask(SubMagazineInfoActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    protected Integer doInBackground(String... params) {
        String url = params[0];
        InputStream input = null;
        
        Log.d("-----------url + " + url);
        
        NetConnection connection = new NetConnection(activity);
        
        try {
            input = connection.requestGetInputStream(url);
            
            // The response is copied 1024 bytes at a time into memory, so the whole body is held
            // at once.
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = -1;
            while((len = input.read(buffer)) != -1 ) {
                baos.write(buffer, 0, len);
            }
            byte[] data = baos.toByteArray();
            // The network stream is closed before input is pointed at the in-memory copy, so the
            // parser below only ever reads the buffered bytes.
            input.close();
            String s = new String(data, "UTF-8");
            Log.e(s);
            // the response was consumed for logging, parse the buffered copy
            input = new ByteArrayInputStream(data);
            
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // -1 is the sentinel both for no connection and for no parsable response, and that same
        // value reaches onPostExecute.
        Integer statusCode = -1;
        if(input == null) {
            Log.i("make the connection failure when load the mag info");
            return statusCode;
        } 
        
        // parser
        XmlResponse xmlResponse = null;
        IXmlParser paperInfoParser = new ResponseTypeXmlParser();
        try {
            // Any exception leaves xmlResponse null, which returns -1 just below.
            xmlResponse = (XmlResponse)paperInfoParser.parse(input);
        } catch (Exception e) {
            Log.w("Parser xml failure when load the paper info");
        }
        
        if(xmlResponse == null) {
            Log.i("The response contains no data");
            return statusCode;
        }
        
        statusCode = xmlResponse.getResponse_code();
        return statusCode;
    }

    protected void onPostExecute(Integer result) {

        // A task that finishes after the screen has closed does nothing, so no timer is scheduled
        // on a closing activity.
        if(activity.isFinishing()) {
            Log.w(new StringBuilder(getClass().getName()).append(" is finishing.").toString());
            return;
        }
        
        Log.d("------result = " + result);
        
        Log.d("result == 0 = " + (result == 0));
        if(result == 0) {
            Log.d("------result = 0 ---sub magazine----");
            // Resetting the counter gives the timer chain its full three query broadcasts; the
            // first one runs 2000 ms from now.
            activity.queryCount = 0;
            activity.timer.schedule(new QueryDownloadTimerTask(activity), 2000);
        } else if(result == -1) {
            // connection failed or no response data
            ToastUtil.ToastShort(activity, R.string.paper_trial_fail);
        } else {
            // unexpected error
            ToastUtil.ToastShort(activity, R.string.paper_trial_fail_pay);
        }
    }
}
