/*
 * Runs the paper download pipeline. QueryTimer asks for new papers and hands them to addTaskList,
 * which drops duplicates found by PaperShelfUtil and msgIds already queued, then starts the
 * worker. startNextTask lets at most one background thread download at a time, guarded by
 * mCurrentTask under the service's lock, and each thread starts the next waiting task when it
 * ends. download resumes from the partial file with a Range header and reports to the remote
 * callbacks; finish moves the file to the shelf folder, reads its cover and headlines, inserts the
 * local_paper row and updates the new-paper notice. Task status is the state shared between the UI
 * calls and the worker.
 */
package com.obvirio.epaper.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.PaperShelfUtil;
import com.obvirio.epaper.paper.PaperStatReportManager;

import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 下载服务: asks the server for new papers (QueryTimer), keeps the download queue, downloads one
 * task at a time and moves each finished paper to the shelf. Runs in the app's process.
 */
public class DownloadService extends Service implements IBinderService, IFeedback {

	/**
	 * A broadcast with this action starts a new query; the receiver is registered only while the
	 * service lives.
	 */
	private static final String ACTION_RECEIVER_START = "com.obvirio.epaper.docool.cssn.service.receiver.action.start";

	/** 进度回调的间隔(毫秒) */
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Local binder for clients in the same process, giving direct access to the service object.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final DownloadServiceBinder mBinder = new DownloadServiceBinder();

	/**
	 * Copy-on-write, so the worker thread can iterate the callbacks while binder threads add or
	 * remove them.
	 */
	private final List<IRemoteServiceCallback> mCallbacks = new CopyOnWriteArrayList<IRemoteServiceCallback>();

	private final IRemoteService.Stub mRemoteBinder = new IRemoteService.Stub() {
		public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
			// Null and already registered callbacks are ignored; contains relies on the callback's
			// equals.
			if (cb != null && !mCallbacks.contains(cb)) {
				mCallbacks.add(cb);
			}
		}

		public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
			mCallbacks.remove(cb);
		}
	};

	private final DownloadTaskQueue mQueue = new DownloadTaskQueue();

	private QueryTimer queryTimer;

	private Handler mHandler;

	private LocalFileManager mLocalFileManager;

	private PaperStatReportManager mPaperStatReportManager;

	/** 正在下载的任务, null when the worker is idle */
	private DownloadXebPaperTask mCurrentTask;

	/** 上次查询以来下载完成的报纸, all named in the new-paper notice */
	private final List<DownloadXebPaperTask> mDelivered = new CopyOnWriteArrayList<DownloadXebPaperTask>();

	/**
	 * The delivered list is cleared before the query, so the next notice names only papers from
	 * this query on.
	 */
	private final BroadcastReceiver mStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean notify = intent.getBooleanExtra("notifyCallback", false);
			String productType = intent.getStringExtra("productType");
			if (productType == null) {
				// Without the extra, the same product types as the first query in onCreate are
				// used.
				productType = "0,1,2,3";
			}
			Log.d("query download task, notify = " + notify + ", productType = " + productType);
			mDelivered.clear();
			queryTimer.startQueryDownloadTask(notify, productType);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(">>>>> DownloadService onCreate");
		mLocalFileManager = new LocalFileManager(this);
		mPaperStatReportManager = new PaperStatReportManager(this);
		queryTimer = new QueryTimer(this, this);
		// Registered before the first query, and unregistered in onDestroy.
		registerReceiver(mStartReceiver, new IntentFilter(ACTION_RECEIVER_START));
		// 首次查询
		queryTimer.schedule(false, "0,1,2,3", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(">>>>> DownloadService start " + (intent == null ? null : intent.getAction()));
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, hence the null check in the log.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients binding with the IRemoteService class name as action get the AIDL stub; all
		// others get the local binder.
		if (IRemoteService.class.getName().equals(intent.getAction())) {
			return mRemoteBinder;
		}
		return mBinder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStartReceiver);
		super.onDestroy();
	}

	// ---------------------------------------------------------------- IBinderService

	public DownloadTaskQueue getDownloadQueue() {
		return mQueue;
	}

	public void refreshQueryTask(boolean notify, String productTypes) {
		queryTimer.schedule(notify, productTypes, true);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void startTask(DownloadTask task) {
		DownloadXebPaperTask t = (DownloadXebPaperTask) task;
		// A task already downloading keeps its status; any other task is set back to waiting and
		// picked up in queue order.
		if (!t.isDownloading()) {
			t.setStatus(DownloadXebPaperTask.STATUS_WAITING);
		}
		notifyUpdateTaskList();
		// If another task is downloading, this one waits until that thread ends.
		startNextTask();
	}

	public void stopTask(DownloadTask task) {
		// the worker sees the status and stops, keeping the partial file
		((DownloadXebPaperTask) task).setStatus(DownloadXebPaperTask.STATUS_STOP);
		notifyUpdateTaskList();
	}

	public void delTask(DownloadTask task) {
		DownloadXebPaperTask t = (DownloadXebPaperTask) task;
		// Stopped first, so a worker running this task leaves its read loop.
		t.setStatus(DownloadXebPaperTask.STATUS_STOP);
		mQueue.remove(t);
		// The partial file is removed with the task.
		new File(t.getFilePath()).delete();
		// 记录为已删除, so the next query does not bring it back
		LocalPaperInfo info = new LocalPaperInfo();
		info.setMsgId(t.getMsgId());
		info.setPubTime(t.getPubTime());
		// Only msgId and pubTime are filled, which are what the deleted-paper record is matched
		// and expired by.
		new PaperShelfManager(this).addPaperToDeletedPaper(info);
		notifyUpdateTaskList();
	}

	/**
	 * Only the in-memory flag changes; finish copies it into the local_paper row when the download
	 * completes.
	 */
	public void lockTask(DownloadTask task) {
		((DownloadXebPaperTask) task).setLock(true);
		notifyUpdateTaskList();
	}

	public void unlockTask(DownloadXebPaperTask task) {
		task.setLock(false);
		notifyUpdateTaskList();
	}

	// ---------------------------------------------------------------- IFeedback

	public void notifyQueryResult(int what, boolean notify, int msgType) {
		// Read once into a local, so a concurrent setHandler can't null it between the check and
		// the send.
		Handler handler = mHandler;
		if (notify && handler != null) {
			// what and msgType go out as the message's what and arg1.
			handler.sendMessage(handler.obtainMessage(what, msgType, 0));
		}
	}

	public void addTaskList(List taskList) {
		if (taskList != null) {
			for (Iterator it = taskList.iterator(); it.hasNext();) {
				DownloadXebPaperTask task = (DownloadXebPaperTask) it.next();
				// A task is skipped when PaperShelfUtil reports it as a duplicate or its msgId is
				// already queued, e.g. when a repeated query returns the same paper.
				if (!PaperShelfUtil.isDuplicatedTask(task, this) && !inQueue(task.getMsgId())) {
					mQueue.add(task);
				}
			}
		}
		// The list update and the start also run for a null list.
		notifyUpdateTaskList();
		startNextTask();
	}

	public void reStartErrorTaskInQueue() {
		for (DownloadXebPaperTask task : mQueue) {
			// Error tasks go back to waiting; their failure count is kept.
			if (task.isError()) {
				task.setStatus(DownloadXebPaperTask.STATUS_WAITING);
			}
		}
		startNextTask();
	}

	// ---------------------------------------------------------------- download engine

	private boolean inQueue(String msgId) {
		for (DownloadXebPaperTask task : mQueue) {
			// Every queued task must have a non-null msgId, or this comparison throws.
			if (task.getMsgId().equals(msgId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the first waiting task when no task is downloading.
	 */
	private synchronized void startNextTask() {
		// Holds the service lock, so two callers can't both see mCurrentTask as null and start two
		// threads.
		if (mCurrentTask != null) {
			return;
		}
		for (final DownloadXebPaperTask task : mQueue) {
			// Tasks are taken in queue order; stopped, error and completed tasks are passed over.
			if (task.isWaiting()) {
				// Status and mCurrentTask are set before the thread starts, so a call in between
				// already sees the worker busy.
				task.setStatus(DownloadXebPaperTask.STATUS_DOWNLOADING);
				mCurrentTask = task;
				new Thread("download-" + task.getMsgId()) {
					public void run() {
						try {
							download(task);
						} finally {
							// Cleared under the same lock before startNextTask, which takes that
							// lock itself.
							synchronized (DownloadService.this) {
								mCurrentTask = null;
							}
							startNextTask();
						}
					}
				}.start();
				return;
			}
		}
	}

	/**
	 * Receives the file into task.getFilePath(), resuming with Range from the bytes already there.
	 */
	private void download(DownloadXebPaperTask task) {
		File file = new File(task.getFilePath());
		// The bytes already on disk are where the download resumes, e.g. 300000 bytes give the
		// header bytes=300000-.
		long range = file.exists() ? file.length() : 0;
		task.setRange(range);
		// Callbacks run on the worker thread; a failing callback is logged and the others still
		// get the event.
		for (IRemoteServiceCallback cb : mCallbacks) {
			try {
				cb.onStarted(task.getUuid());
			} catch (Exception e) {
				Log.w("callback failed: " + e);
			}
		}
		notifyUpdateTaskList();

		InputStream in = null;
		try {
			// When the size is known and the file already holds all of it, the request is skipped
			// and the file goes straight to finish.
			if (task.getFileSize() <= 0 || range < task.getFileSize()) {
				file.getParentFile().mkdirs();
				Map<String, String> headers = new HashMap<String, String>();
				if (range > 0) {
					headers.put("Range", "bytes=" + range + "-");
				}
				HttpResponse response = new NetworkRequest(this).buildHttpClientResponse(task.getUrl(), "GET", null, headers);
				in = response.getEntity() == null ? null : response.getEntity().getContent();
				int code = response.getStatusLine().getStatusCode();
				// A 200 answer means the server ignored the Range header and sends the whole file,
				// so writing restarts at 0 and the old bytes are overwritten.
				if (code == HttpURLConnection.HTTP_OK) {
					range = 0; // the whole file again
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					// Any other status, such as 416 or 404, ends as a download error.
					throw new IOException("Bad response code " + code);
				}
				// The entity length counts only this answer's bytes, so the full size is range
				// plus length, e.g. 300000 + 700000 = 1000000; a length of -1 leaves the old size
				// in place.
				long length = response.getEntity().getContentLength();
				if (length >= 0) {
					task.setFileSize(range + length);
				}
				task.setRange(range);

				// Appends only when resuming; otherwise the file is truncated.
				OutputStream out = new FileOutputStream(file, range > 0);
				try {
					byte[] buf = new byte[8192];
					long last = System.currentTimeMillis();
					int n;
					// The stop flag is checked before each read, so stopTask takes effect within
					// one buffer; a read of 0 or -1 ends the loop.
					while (!task.isStop() && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						range += n;
						task.setRange(range);
						// Progress goes out at most once per PROGRESS_INTERVAL, about twice a
						// second.
						if (System.currentTimeMillis() - last > PROGRESS_INTERVAL) {
							last = System.currentTimeMillis();
							notifyProgress(task);
						}
					}
				} finally {
					out.close();
				}
				// A stopped task keeps its status and partial file, so a later startTask resumes
				// from there.
				if (task.isStop()) {
					Log.d("download stopped " + task.getUuid() + " at " + range);
					notifyUpdateTaskList();
					return;
				}
				// Checked only when the length was known; with an unknown length a short stream
				// counts as complete.
				if (length >= 0 && range < task.getFileSize()) {
					throw new IOException("incomplete " + range + "/" + task.getFileSize());
				}
			}
			finish(task, file);
		} catch (Exception e) {
			Log.w("download failed " + task.getUuid() + ": " + e);
			// A failure counts up failureTimes and marks the task as error, so it stays in the
			// queue for reStartErrorTaskInQueue, then reports the failure and notifies the
			// callbacks.
			task.setFailureTimes(task.getFailureTimes() + 1);
			task.setStatus(DownloadXebPaperTask.STATUS_ERROR);
			mPaperStatReportManager.addReportTask(task, PaperStatReportManager.STAT_FAILURE);
			notifyFinished(false);
		} finally {
			// The stream is closed on every path; a failing close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 下载完成: the shelf folder, the local_paper row, the statistic and the notification.
	 */
	private void finish(DownloadXebPaperTask task, File file) throws IOException {
		String name = file.getName();
		// The extension is replaced by "xeb", e.g. "a.tmp" becomes "a.xeb"; a name without a dot
		// becomes just "xeb".
		name = name.substring(0, name.lastIndexOf('.') + 1) + "xeb";
		File dest = new File(mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_XEB), name);
		// A file of the same name on the shelf is replaced.
		dest.delete();
		// renameTo fails across file systems, which turns into a download error through the
		// caller's catch.
		if (!file.renameTo(dest)) {
			throw new IOException("can not move " + file + " to " + dest);
		}

		LocalPaperInfo info = new LocalPaperInfo();
		info.setUuid(task.getUuid());
		info.setMsgId(task.getMsgId());
		info.setPaperTitle(task.getPaperTitle());
		info.setProductId(task.getProductId());
		info.setProductName(task.getProductName());
		info.setFilePath(dest.getAbsolutePath());
		info.setFileSize(dest.length());
		info.setPubTime(task.getPubTime());
		// createTaskTime is the moment the paper reached the shelf, from which removeExpiredPaper
		// counts the save period.
		info.setCreateTaskTime(System.currentTimeMillis());
		info.setSkinId(task.getSkinId());
		info.setvType(task.getvType());
		// A lock set on the task while it was queued carries over to the paper.
		info.setLock(task.isLock());
		// Fills the thumbnail path and sub titles before the row is inserted.
		readPaperHead(info, dest, name);

		LocalPaperPersistence persistence = new LocalPaperPersistence(this);
		persistence.open();
		persistence.insert(info);
		persistence.close();

		task.setStatus(DownloadXebPaperTask.STATUS_COMPLETED);
		// Leaves the queue only on success; a failed task stays.
		mQueue.remove(task);
		Log.i(">>>>> paper on the shelf: " + dest);

		mPaperStatReportManager.addReportTask(task, PaperStatReportManager.STAT_SUCCESS);
		mDelivered.add(task);
		// The notice lists every paper in mDelivered since the last query broadcast.
		NotificationManagerImpl.getInstance(this).updateNewPaperAlert(mDelivered);
		notifyFinished(true);
	}

	/**
	 * The cover (block type 5) as the shelf thumbnail and the first two headlines of the content
	 * table (type 6, GBK) as sub titles; the paper file is a ZIP with an "index" entry.
	 */
	private void readPaperHead(LocalPaperInfo info, File xeb, String name) {
		List<String> heads = new ArrayList<String>();
		ZipFile zip = null;
		try {
			zip = new ZipFile(xeb);
			// Each line of the index names an entry and its block type, separated by a space, e.g.
			// "p1 5" marks entry p1 as the cover.
			String index = new String(readEntry(zip, zip.getEntry("index")), "UTF-8");
			boolean cover = false, table = false;
			for (String line : index.split("\n")) {
				String[] parts = line.trim().split(" ");
				// Lines without a type, and entries missing from the ZIP, are skipped.
				if (parts.length < 2) {
					continue;
				}
				ZipEntry entry = zip.getEntry(parts[0]);
				if (entry == null) {
					continue;
				}
				// Only the first cover and the first content table are used.
				if (!cover && "5".equals(parts[1])) {
					// The thumbnail takes the paper file's base name with ".img", so the same
					// paper saved again replaces it.
					File thumb = new File(mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_SHELF_COVER),
							name.substring(0, name.lastIndexOf('.')) + ".img");
					OutputStream out = new FileOutputStream(thumb);
					out.write(readEntry(zip, entry));
					out.close();
					info.setThumbnailFilePath(thumb.getAbsolutePath());
					cover = true;
				} else if (!table && "6".equals(parts[1])) {
					// Headlines are the trimmed texts of link elements, e.g. "<a href=x> Page one
					// </a>" gives "Page one"; at most two are taken.
					Matcher m = Pattern.compile(">([^<>]+)</a>").matcher(new String(readEntry(zip, entry), "GBK"));
					while (heads.size() < 2 && m.find()) {
						heads.add(m.group(1).trim());
					}
					table = true;
				}
			}
		} catch (Exception e) {
			// Any failure leaves the paper without a thumbnail or with fewer sub titles, but the
			// download still counts as a success.
			Log.w("can not read the paper head " + xeb + ": " + e);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		// Set even when empty, so the sub titles are never null.
		info.setSubTitles(heads.toArray(new String[heads.size()]));
	}

	/**
	 * Buffers the whole entry in memory, so a large entry needs as much heap.
	 */
	private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream in = zip.getInputStream(entry);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- callbacks

	private void notifyUpdateTaskList() {
		for (IRemoteServiceCallback cb : mCallbacks) {
			try {
				cb.updateTaskList();
			} catch (Exception e) {
				Log.w("callback failed: " + e);
			}
		}
	}

	private void notifyProgress(DownloadXebPaperTask task) {
		// Percent of the known size, e.g. 250000 of 1000000 bytes gives 25; an unknown size
		// reports 0.
		int progress = task.getFileSize() > 0 ? (int) (task.getRange() * 100 / task.getFileSize()) : 0;
		for (IRemoteServiceCallback cb : mCallbacks) {
			try {
				cb.onProgressing(progress);
			} catch (Exception e) {
				Log.w("callback failed: " + e);
			}
		}
		notifyUpdateTaskList();
	}

	private void notifyFinished(boolean result) {
		for (IRemoteServiceCallback cb : mCallbacks) {
			try {
				cb.onFinished(result);
			} catch (Exception e) {
				Log.w("callback failed: " + e);
			}
		}
		notifyUpdateTaskList();
		// Read once into a local, as in notifyQueryResult.
		Handler handler = mHandler;
		if (handler != null) {
			// 3: reload the tasks and the papers; arg1 -1 shows no toast
			handler.sendMessage(handler.obtainMessage(3, -1, 0));
		}
	}
}
