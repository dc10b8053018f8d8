/*
 * Queues download outcome reports and sends each to a statistics server as an HTTP GET.
 * addReportTask appends a task and its result under a shared lock, then drains the queue on the
 * calling thread; startReportQueue builds a URL from the head task, sends it through makeReport,
 * which parses the XML reply, and removes the head. The Hashtable holds each queued task's result
 * and is cleared when the queue empties.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class PaperStatReportManager {

	public static final int STAT_SUCCESS = 0;
	
	public static final int STAT_FAILURE = 1;
	
	/**
	 * Guards both collections; held for a whole report, network call included, so another caller
	 * of addReportTask waits until the current report ends.
	 */
	private Object lock = new Object();
	
	private Context mContext;
	
	private List mReportList;
	
	/**
	 * Result code per queued task; put replaces the value for an equal key, so a task queued twice
	 * holds only its newest result.
	 */
	private Hashtable mReportHashtable;
	
	public PaperStatReportManager(Context context){
		mContext = context;
		mReportList = new LinkedList();
		mReportHashtable = new Hashtable();
	}
	
	/**
	 * 向服务器提交一次终端下载是否成功的统计
	 * @param reportUrl 上报的服务器的URL
	 * @return 是否成功
	 */
	private boolean makeReport(String reportUrl){
		// Failing to open the stream, failing to parse it, or an unexpected reply type all give
		// false.
		NetworkRequest networkRequest = new NetworkRequest(mContext);
		InputStream inputStream = null;
		try{
			inputStream = networkRequest.buildRequestInputStream(reportUrl, "GET", null);
		}catch(NetworkConnectionException e){
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		IXmlParser parser = new ResponseTypeXmlParser();
		XmlObject object = null;
		try{
			object = parser.parse(inputStream);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}finally{
			try{
				// Closed in finally so the stream is released whether parsing succeeds or throws.
				inputStream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(object == null) return false;
		// Only the response code is inspected; any code other than 1 counts as success.
		if(object instanceof XmlPage || object instanceof XmlResponse){
			return ((XmlResponse)object).getResponse_code() != 1;
		}
		return false;
	} 
	
	private void startReportQueue(){
		// Takes the lock once per report and loops until the queue is empty, so tasks added
		// meanwhile are sent in the same run.
		while(true){
			synchronized(lock){
				if(mReportList.isEmpty()){
					mReportHashtable.clear();
					break;
				}
				
				// Peeks instead of removing, so the head stays queued until its attempt finishes.
				DownloadXebPaperTask downloadXebPaperTask = (DownloadXebPaperTask)mReportList.get(0);

				StringBuilder downloadReportUrlBuilder = new StringBuilder();
				downloadReportUrlBuilder.append("http://stat-server.example/dss").append("/mncp/dss/stat_rep.do");
				downloadReportUrlBuilder.append('?').append("type").append('=').append(PaperStatReportManager.STAT_FAILURE);
				downloadReportUrlBuilder.append('&').append("name").append('=').append(
						downloadXebPaperTask.getFilePath().substring(downloadXebPaperTask.getFilePath().lastIndexOf('/') + 1));
				downloadReportUrlBuilder.append('&').append("productId").append('=').append( downloadXebPaperTask.getProductId());
				downloadReportUrlBuilder.append('&').append("msgId").append('=').append( downloadXebPaperTask.getMsgId());
				downloadReportUrlBuilder.append('&').append("result").append('=').append( mReportHashtable.get(downloadXebPaperTask));
				// rd=1 is appended for every repeat value other than 1.
				if(downloadXebPaperTask.getRepeat() != 1){
					downloadReportUrlBuilder.append('&').append("rd").append('=').append(1);
				}
				try{
					makeReport(downloadReportUrlBuilder.toString());
					// The head is removed whatever makeReport returned, so a report is never sent
					// twice.
					// A task queued again keeps its result until its last report.
					if(mReportList.lastIndexOf(downloadXebPaperTask) == 0){
						mReportHashtable.remove(mReportList.get(0));
					}
					mReportList.remove(0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}	
		}
	}

    public void addReportTask(DownloadXebPaperTask task, int result){
        // Recreates the collections if null; the constructor already creates both.
        if(mReportList == null) mReportList = new LinkedList();
        if(mReportHashtable == null) mReportHashtable = new Hashtable();
        synchronized(lock){
            mReportList.add(task);
            mReportHashtable.put(task, result);
        }
        // Runs synchronously, so this call blocks on network I/O until every queued report has
        // been tried.
        startReportQueue();
    }
	
}
