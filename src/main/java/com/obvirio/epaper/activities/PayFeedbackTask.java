/*
 * Reports a purchase result to the server and decides whether the download may start.
 * doInBackground sends the feedback URL built by payFeedback and parses the response XML.
 * onPostExecute starts the download polling on response code 0 and then shows the success or
 * failure dialog. A missing response is retried through payFeedback until the activity's retryTime
 * passes 3, and is then reported as a failure.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ConnectionException;
import com.obvirio.epaper.net.NetConnection;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;

class PayFeedbackTask extends AsyncTask<String, Void, XmlResponse> {

    final SubMagazineInfoActivity activity;
    
    PayFeedbackTask(SubMagazineInfoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected XmlResponse doInBackground(String... params) {
        String url = params[0];
        XmlResponse xmlResponse = null;
        InputStream input = null;
        
        NetConnection netConnection = new NetConnection(activity);
        
        try {
            input = netConnection.requestGetInputStream(url);
            // From here on the stream read is the one Common.printInputStream returns, not the raw
            // network stream.
            input = Common.printInputStream(input);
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
        if(xmlResponse == null) {
            // a failed feedback waits here, off the main thread, before onPostExecute retries it
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return xmlResponse;
    }

    @Override
    protected void onPostExecute(XmlResponse result) {
        super.onPostExecute(result);
        
        // Stays -111 both for a non-zero code and for a response still missing after the retries;
        // both show the failure dialog.
        int toastMsg = -111;
        if(result != null) {
            int code = result.getResponse_code();
            if(code == 0) {
                activity.queryCount = 0;
                activity.timer.schedule(new QueryDownloadTimerTask(activity), 2000);
            }
            // 110 and -111 are the codes handleSubscribleResult turns into the success and failure
            // dialogs.
            toastMsg = code == 0 ? 110 : -111;
        } else {
            // Worked count: PayHandler sets retryTime to 0, and failed replies raise it to 1, 2
            // and 3, each sending a new feedback. The fourth failure makes it 4, which falls
            // through to the failure dialog, so at most four requests are sent.
            activity.retryTime += 1;
            if(activity.retryTime <= 3) {
                Log.e("Valitation Pay Connectiong Error! Retry Time: " + activity.retryTime);
                // Returning skips the result dialog; the new task reports instead.
                activity.payFeedback("0");
                return;
            }
        }
        
        activity.handleSubscribleResult(toastMsg);
    }
    


}
