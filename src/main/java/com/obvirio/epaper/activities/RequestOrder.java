/*
 * Requests an order or subscription from the server with one GET and hands the parsed response to
 * the activity. The progress dialog shown in the constructor is closed in onPostExecute on every
 * path. With a fee class, the response goes to initPayData, which starts the purchase SDK using
 * the response's bid. Without a class, response code 0 means the subscription is done, so download
 * polling starts and the success dialog is shown. Anything else shows the failure dialog.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;

class RequestOrder extends AsyncTask<String, Void, XmlResponse> {

    final SubMagazineInfoActivity activity; 
    
    /**
     * Null for issues with no fee class, which selects the second branch in onPostExecute.
     */
    private  XmlClass xmlClass;
    
    public RequestOrder(SubMagazineInfoActivity activity, XmlClass xmlClass) {
        this.activity = activity;
        this.xmlClass = xmlClass;    
        if(this.activity.mProgressDialog != null) {
            this.activity.mProgressDialog.show();
        }
    }

    @Override
    protected XmlResponse doInBackground(String... params) {
        String url = params[0];
        XmlResponse xmlResponse = null;
        InputStream input = null;
        
        NetConnection netConnection = new NetConnection(this.activity);
        
        try {
            input = netConnection.requestGetInputStream(url);
        } catch (ConnectionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(input == null) {
            Log.w("Request order input stream is null.");
        } else {
            
            IXmlParser xmlParser = new ResponseTypeXmlParser();
            
            try {
                // A parse failure leaves xmlResponse null, which onPostExecute reports as a
                // failure.
                xmlResponse = (XmlResponse)xmlParser.parse(input);
            } catch (Exception e) {
                Log.w("Parser xml failure when load the paper info");
            } finally {
                if(input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        return xmlResponse;
    }

    @Override
    protected void onPostExecute(XmlResponse result) {
        
        // Dismissed before the finishing check so the dialog does not outlive the activity.
        if(activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
            activity.mProgressDialog.dismiss();
        }
        
        if(activity.isFinishing()) {
            return;
        }
        
        // The response code is not checked on this path; any parsed response starts the purchase.
        if(xmlClass != null && result != null) {
            Log.e("+++++++code = " + result.getResponse_code());
            Log.e("+++++++bid = " + result.getBid());
            activity.initPayData(result, xmlClass);
        } else if(result != null && result.getResponse_code() == 0) {
            
            activity.queryCount = 0;
            activity.timer.schedule(new QueryDownloadTimerTask(activity), 2000);
            activity.handleSubscribleResult(110);
        } else {
            activity.handleSubscribleResult(-111);
        }
    }
}
