/*
 * Drives the periodic inquiry cycle. schedule arms an AlarmManager wake-up that broadcasts to
 * AlarmReceiver. startQueryDownloadTask runs a QueryDownloadTimerTask thread, which calls back
 * into buildDownloadTaskList and handleException; both of those paths end by scheduling the next
 * alarm. Two flags are shared state: manual is set by schedule and inFreeTime by the thread.
 * buildDownloadTaskList reads both to decide whether new tasks are released or only announced
 * through a notification.
 */
package com.obvirio.epaper.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.db.DatabaseHelper.DeletedPaperColumns;
import com.obvirio.epaper.db.DatabaseHelper.LocalPaperColumns;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <p>Title: 查询下载任务的计划任务</p>
 * <p>Description:</p>
 */
public class QueryTimer {	
	
	Context context = null;
	IFeedback callback = null;
	
    /**
     * Parses each item's pubTime; a value not matching this pattern falls back to the current
     * time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private NotificationManagerImpl mNotificationManagerImpl;
	
    private LocalFileManager mLocalFileManager;
	ConfigureManager mConfigureManager;
	
    /**
     * Extension given to files while they are being downloaded.
     */
    public static final String PAPER_SUFFIX_TMP = "xebt";
	/**
	 * Last delay in milliseconds handed to schedule, written by the worker thread and by
	 * handleException.
	 */
	long retryDelay = 0;
	
	// 是否是空闲运营商时间
	boolean inFreeTime = false;
	
	// 是否是手动触发更新的
	boolean manual = false;
	
	private AlarmManager alarmManager = null;
	public QueryTimer(Context context, IFeedback callback){
		this.context = context;
		this.callback = callback;
		
	    mLocalFileManager = new LocalFileManager(context);
	    mConfigureManager = new ConfigureManager(context);
	    mNotificationManagerImpl = NotificationManagerImpl.getInstance(context);
	    
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
    /**
     * Takes the text between the last '/' and the last '.'; ".../p/news01.xeb" becomes "<download
     * dir>/news01.xebt". The URL is expected to have a '.' after its last '/'.
     */
    private String buildDownloadSaveFilePath(String url) {
        return mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_DOWNLOAD) + File.separatorChar
                + url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')) + '.' + PAPER_SUFFIX_TMP;
    }
    
    /**
     * Filters the parsed items in order: deleted papers (when configured), papers already stored
     * locally and papers already queued are skipped. Each remaining item becomes a waiting task.
     */
    final List buildDownloadTaskList(List list) {
        final List taskList = new ArrayList();
        LocalPaperPersistence local = null;

        local = new LocalPaperPersistence(context);
        local.open();

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            XmlResponseItem xmlitem = (XmlResponseItem)iterator.next();
            
            // The recycle-bin check runs only when the configuration disallows re-downloading
            // deleted papers.
            if (!mConfigureManager.isDownloadDeletedPaper()) {
                // 如果当前报纸已经进入到回收站,则不再下载
                DeletedPaperPersistence deletePaper = new DeletedPaperPersistence(context);
                deletePaper.open();   
                Expression expression = new Expression();
                expression.eq(DeletedPaperColumns.msgId.toString(), xmlitem.getMsgId());
                List dps = deletePaper.query(expression);
                if (dps != null && !dps.isEmpty()) {
                    continue;
                }
            }
            
            // Items whose msgId already exists in local storage are skipped.
            Expression expression = new Expression();
            expression.eq(LocalPaperColumns.msgId.toString(), xmlitem.getMsgId());
            List lps = local.query(expression);
            if (lps != null && !lps.isEmpty()) {
                    Log.v("paper exist:" + xmlitem.getMsgId());
                    Log.e("paper skinId:" + xmlitem.getSkinId());
                    continue;
            }

            // Also skips items whose msgId is already in the live download queue.
            if (existTaskinQueue(xmlitem.getMsgId()))
            	continue;
            
            DownloadXebPaperTask task = new DownloadXebPaperTask();
            
            // A new task starts waiting, with no failures, priority 0 and range 0.
            task.setType(1);
            task.setCreateTaskTime(System.currentTimeMillis());
            task.setMsgId(xmlitem.getMsgId());
            task.setUrl(xmlitem.getPaperUrl());
            task.setPaperTitle(xmlitem.getPaperTitle());
            task.setProductId(xmlitem.getProductId());
            task.setProductName(xmlitem.getProductName());
            task.setStatus(DownloadXebPaperTask.STATUS_WAITING);
            task.setFailureTimes(0);
            task.setFilePath(buildDownloadSaveFilePath(xmlitem.getPaperUrl()));
            task.setPriority(0);
            task.setRange(0L);
            // The uuid is the msgId plus the current milliseconds, e.g. "m1_1700000000000".
            task.setUuid(buildUUid(xmlitem.getMsgId()));

            task.setFileSize(xmlitem.getFileSize());
            // Copies the flag as it stood when the worker thread set it for this inquiry.
            task.setInFreeTime(inFreeTime);
            task.setSkinId(xmlitem.getSkinId());
            task.setPoint(xmlitem.getPoint());
            task.setPt(xmlitem.getPt());
            task.setRepeat(xmlitem.getRepeat());
            
            task.setvType(xmlitem.getvType());
            task.setPrice(0);
            task.setDescription("");
           
            try {
            	// If pubTime cannot be parsed, the creation time is used instead.
            	Date date =  sdf.parse(xmlitem.getPubTime());
            	task.setPubTime(date.getTime());
            } catch (Exception ex) {
            	task.setPubTime(System.currentTimeMillis());
            	ex.printStackTrace();
            }

            Log.d(">>>>> build task ( " + task.getUuid() + ", " 
            		  + task.getProductName() +  ", filePath " + task.getFilePath() + " )");
           taskList.add(task);
        }

        local.close();
        Log.d("build task size = " + taskList.size());

		// With free-network mode on, outside free time and not manually triggered, new papers are
		// only announced by notification. The list is cleared, so the caller receives no tasks to
		// queue.
		if (mConfigureManager.isFreeNetworkModeOpen() && !inFreeTime && !manual) {
			Log.debug("build task but clear it. inFreeTime = " + inFreeTime + ", manual = " + manual);
			if (taskList.size() > 0) {
				mNotificationManagerImpl.updateNewPaperAlert(taskList);
				taskList.clear();
			}
		}
		
        return taskList;
	}
	
 
    private String buildUUid(String msgId) {
        return msgId + '_' + System.currentTimeMillis();
    }
    
    
    /**
     * 创建新任务前，需要判断当前任务是都已经存在
     * @return 任务是否存在队列中
     */
    private boolean existTaskinQueue(String msgId) {
    	// With no callback, every msgId counts as not queued.
    	if (callback == null)
    		return false;
    	
    	// The callback is cast to DownloadService to reach its queue.
    	DownloadTaskQueue queue = ((DownloadService) callback).getDownloadQueue();
    	if (queue == null) {
    		return false;
    	}
    	
    	Iterator it = queue.iterator();    	
        while (it.hasNext()) {
            DownloadXebPaperTask task = (DownloadXebPaperTask) it.next();
            // Linear scan comparing msgId only, so tasks with different uuids but the same msgId
            // count as duplicates.
            if (task.getMsgId().equals(msgId)) {
            	return true;
            }
        }
    	
    	return false;
    }
    
  
	/**
	 * Failure path: reports the given code, then retries after the configured default interval
	 * rather than a server-supplied one.
	 */
	final void handleException(boolean notify, String productType, int msgType) {
		if (callback != null)
			callback.notifyQueryResult(0, notify, msgType);
		
		// 处理完异常后，在指定的时间后重发请求
		retryDelay = mConfigureManager.getDefaultScheduleInterval();
		schedule(retryDelay, false, productType, false);

		Log.debug("handle exception message type " + msgType);
	}
	
    public boolean isInFreeTime() {
		return inFreeTime;
	}
	
	/**
	 * 在指定的时间延迟后开启计划任务
	 * @param delay 计划任务启动的延迟时间，以毫秒为单位
	 */
	public void schedule(long delay, boolean notify, String productType, boolean manual) {

		// Stored for the next buildDownloadTaskList. The worker thread always reschedules with
		// false, so a manual trigger lasts for one inquiry only.
		this.manual = manual;
		// 启动定时任务
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.obvirio.epaper.docool.cssn.service.receiver.action.transfer");
		Bundle bundle = new Bundle();
		bundle.putBoolean("notifyCallback", notify);
		bundle.putString("productType", productType);
		intent.putExtras(bundle);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. AlarmManager.set with it replaces any earlier alarm, so only one inquiry alarm
		// is pending at a time.
		PendingIntent pendIntent = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Wall-clock time; RTC_WAKEUP fires even if the device is asleep.
		long triggerAtTime = System.currentTimeMillis() + delay;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendIntent);
		
		StringBuilder sb = new StringBuilder();
		sb.append("The query timer will schedule in ");
		sb.append(delay);
		sb.append(" ms, the query operation will");
		if (!notify)
			sb.append(" do not");
		sb.append(" need to notify the client.");
		Log.d(sb.toString());

		Log.debug("The query at time="
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
						.format(new Date(triggerAtTime)));
	}
	
	/**
	 * 在指定的时间延迟后开启计划任务
	 * @param notify 查询到新书信息后,是否需要回调
	 */
	public void schedule(boolean notify, String productType, boolean manual) {
	    // A delay of 0 makes the alarm fire as soon as possible.
	    schedule(0, notify, productType, manual);
	}
	
	/**
	 * 当前是否是运营商优惠时间
	 * @param inFreeTime
	 */
	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}
	
	/**
	 * 启动查询下载任务的线程
	 */
	public void startQueryDownloadTask(boolean notify, String productType) {
		// Runs the network inquiry off the caller's thread.
		QueryDownloadTimerTask thread = new QueryDownloadTimerTask(this, notify, productType);
		thread.start();
	}
	
}
