/*
 * Runs one download inquiry on its own thread. It requests the server listing with the configured
 * download data and product type appended, parses the XML reply, and stores the free-time flag on
 * the shared QueryTimer. It then turns the listed items into download tasks through that timer and
 * reports the outcome to the callback. Every path re-arms the timer: with the server's interval on
 * success, or through handleException with the default interval on failure.
 */
package com.obvirio.epaper.service;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;
import java.util.List;

/**
 * 请求服务端的线程
 */
class QueryDownloadTimerTask extends Thread { 
	
	/**
	 * Shared owner whose context, configuration, callback, retryDelay and inFreeTime fields this
	 * thread reads and writes directly.
	 */
	final QueryTimer queryTimer;
	
	/**
	 * Passed to every callback and to handleException, but the follow-up schedule calls below
	 * always pass false instead.
	 */
	private boolean notify = false;
	private String productType = "0";
	
	public QueryDownloadTimerTask(QueryTimer queryTimer, boolean notify, String productType) {
		this.queryTimer = queryTimer;
		this.notify = notify;
		this.productType = productType;
	}

	public void run() {
		XmlResponse xmlResponse = null;
		
		try {
			NetworkRequest netRequest = new NetworkRequest(queryTimer.context); 
			final String data = queryTimer.mConfigureManager.addDownloadData(queryTimer.context);
			final String appendPt = "&pt=" + productType;
			final String inquiryUrl = "http://mobile.epaper.example/req/mncp/npdis/dl_inq.do" + data + appendPt;
			InputStream is = netRequest.buildRequestInputStream(inquiryUrl, "GET", null);
			// 通过xml解析注册数据的相应内容
			ResponseTypeXmlParser parser = new ResponseTypeXmlParser();
			
			is = Common.printInputStream(is);
			
			// Any parse failure lands in the generic catch, which reports 1019 and reschedules
			// with the default interval.
			xmlResponse = parser.parse(is);
			
			// Must be stored before buildDownloadTaskList runs, because that method copies
			// inFreeTime into each task and uses it to decide whether new tasks are held back.
			queryTimer.inFreeTime = xmlResponse.isInFreeTime();
			
			Log.debug("inFreeTime = " + queryTimer.inFreeTime + ", manual = " + queryTimer.manual);
		} catch (NetworkConnectionException ex) {
			// handleException already notifies and schedules the next run, so the early return
			// keeps a second schedule from being set below.
			queryTimer.handleException(notify, productType, ex.getMsgType());
			ex.printStackTrace();
			Log.w("" + ex);
			return;
		} catch (Exception ex) {
			queryTimer.handleException(notify, productType, 1019);
			ex.printStackTrace();
			Log.w("" + ex);
			return;
		}
		
		List list = xmlResponse.getElements();
		// An empty or absent list still re-arms the timer from the reply's interval.
		if (list == null || list.isEmpty()) {
			// 服务端返回的列表为空，通知界面
			if (queryTimer.callback != null) {
				queryTimer.callback.notifyQueryResult(0, notify, 1012);
			}
			
			// 解析完成后，将延迟的间隔时间加入中
			queryTimer.retryDelay = xmlResponse.getInterval() * 1000L; // interval is in seconds
			queryTimer.schedule(queryTimer.retryDelay, false, productType, false);
			Log.i("Query list is empty, schedule timer to start the task in " + queryTimer.retryDelay);

			return;
		}
		
		// May come back empty even when the server listed items: deleted, already stored and
		// already queued papers are skipped, and tasks can be cleared outside free time.
		List taskList = queryTimer.buildDownloadTaskList(list);
		// 将新生成的任务交给界面,并唤起界面做相应的操作
		if (queryTimer.callback != null) {
			//如果有新书,则开始下载任务
			if (taskList.size() > 0)  {
				queryTimer.callback.notifyQueryResult(0, notify, 1013);
			} else {
				// 没有生成新任务，通知界面
				if (queryTimer.callback != null) {
					queryTimer.callback.notifyQueryResult(0, notify, 1012);
					// 如果有书处于出错的状态,则继续下载任务
					queryTimer.callback.reStartErrorTaskInQueue();
				}
			}
			
			// Called even with an empty list, after the result code has been sent.
			queryTimer.callback.addTaskList(taskList);
		}
		
		// 解析完成后，将延迟的间隔时间加入中
		queryTimer.retryDelay = xmlResponse.getInterval() * 1000L; // interval is in seconds
		queryTimer.schedule(queryTimer.retryDelay, false, productType, false);
		Log.i("Query list success, add " + taskList.size() + " tasks, schedule timer to start the task in " + queryTimer.retryDelay);
	}
}
