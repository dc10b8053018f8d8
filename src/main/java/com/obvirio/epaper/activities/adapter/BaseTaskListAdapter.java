/*
 * Base list adapter that keeps local papers and download tasks in one shared list of Cache items,
 * keeps it sorted, and gives subclasses the row-drawing helpers they call from getView. The
 * constructors load the shelf's papers at once through updatePaperList. updateTaskList later swaps
 * in the current tasks, and both re-sort with the last sort type. Papers are drawn by renderPaper,
 * and tasks by renderTask, which combines renderIcon and renderProgress. The methods that read or
 * replace the list are synchronized on the adapter, so an update waits for a read in progress.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.cache.IThumbnailCacheManager;
import com.obvirio.epaper.core.cache.ThumbnailCacheManagerImpl;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class BaseTaskListAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Shared by renderPaper and renderProgress to print times as a year-month-day date;
	 * SimpleDateFormat instances are not thread-safe.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	private IThumbnailCacheManager mIThumbnailCacheManager;
	
	private PaperShelfManager mPaperShelfManager;

	/**
	 * Holds LocalPaperInfo papers and download tasks together; it is the caller's list object
	 * itself, not a copy, so the updates below also change the caller's list.
	 */
	protected List mList = null;
	
	/**
	 * 默认按照最新排序
	 */
	protected int sortType = 1;

	/**
	 * When false, updateTaskList leaves out tasks that are currently downloading.
	 */
	private boolean isAddDownloadingTask = true;
	protected PaperSharePreference prefs;

	/**
	 * When external storage is available, the shelf's papers are appended to the given list at
	 * once, so the adapter has content before any task list arrives.
	 */
	public BaseTaskListAdapter(Context context, List list) {
		this.context = context;
		this.isAddDownloadingTask = true;
		mList = list;
		mPaperShelfManager = new PaperShelfManager(context);
		mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
		prefs = new PaperSharePreference(context);
		updatePaperList();
	}

	public BaseTaskListAdapter(Context context, List list,
			boolean isAddDownloadingTask) {
		this.context = context;
		this.isAddDownloadingTask = isAddDownloadingTask;
		mList = list;
		mPaperShelfManager = new PaperShelfManager(context);
		mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
		prefs = new PaperSharePreference(context);
		updatePaperList();
	}
	
	/**
	 * Asks the thumbnail cache manager to recycle all its bitmaps.
	 */
	public void bitmapRecycle() {
		if (mIThumbnailCacheManager != null) {
			mIThumbnailCacheManager.recycleAll();
		}
	}

	@Override
	public synchronized int getCount() {
		if (mList == null || mList.isEmpty()) {
			return 0;
		}
		return mList.size();
	}

	/**
	 * Returns a new list of only the DownloadTask entries, in list order; the adapter's list is
	 * left unchanged.
	 */
	public synchronized List getDownloadTaskList() {
		List list = new ArrayList();
		for (Cache task : (List<Cache>) mList) {
			if (task instanceof DownloadTask) {
				list.add(task);
			}
		}
		return list;
	}

	@Override
	public synchronized Object getItem(int position) {
		if (mList == null) {
			return null;
		}
		return mList.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	/**
	 * 获取总得数据列表
	 * 
	 * @return
	 */
	public synchronized List getTotalList() {
		// Returns the live list, so a caller that changes it must call refresh to redraw.
		return mList;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * 渲染到视图上
	 * 
	 * @param cache
	 * @param iv
	 */
	protected void renderIcon(Cache cache, ImageView iv) {
		if (cache == null || iv == null) {
			return;
		}

		// A paper's cached thumbnail becomes the background, or the default paper image without
		// one; the lock overlay is cleared for unlocked papers because list rows are reused.
		if (cache instanceof LocalPaperInfo) {
			LocalPaperInfo info = (LocalPaperInfo) cache;

			if (mIThumbnailCacheManager == null) {
				mIThumbnailCacheManager = new ThumbnailCacheManagerImpl(context);
			}

			Bitmap bitmap = mIThumbnailCacheManager.get(info
					.getThumbnailFilePath());
			if (bitmap == null) {
				iv.setBackgroundResource(R.drawable.paper_default);
			} else {
				
				iv.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
			if (info.isLock()) {
				iv.setImageResource(R.drawable.paper_lock);
				
			} else {
				iv.setImageDrawable(null);
			}
		} else if (cache instanceof DownloadXebPaperTask) {
			// Tasks always get the default background; the foreground follows the first true check
			// in the order downloading, waiting, error, stopped, locked, so a task both
			// downloading and stopped shows the downloading icon.
			iv.setBackgroundResource(R.drawable.paper_default);
			DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
			if (task.isDownloading()) {
				
				iv.setImageResource(R.drawable.paper_downloading);
			} else if (task.isWaiting()) {
				
				iv.setImageResource(R.drawable.paper_waiting);
			} else if (task.getStatus() == DownloadXebPaperTask.STATUS_ERROR) { // 下载出错状态
				
				iv.setImageResource(R.drawable.paper_download_error);
			} else if (task.isStop()) {
				iv.setImageResource(R.drawable.paper_waiting);
			} else if (task.isLock()) {
				iv.setImageResource(R.drawable.paper_lock);
				
			} else {
				iv.setImageDrawable(null);
			}
			
			// Applied after the status chain, so a locked task shows the lock icon whatever its
			// download state.
			if (task.isLock()) {
				iv.setImageResource(R.drawable.paper_lock);
			}
		}
	}

	/**
	 * 渲染报纸到视图
	 * 
	 * @param paper
	 * @param holder
	 */
	protected void renderPaper(LocalPaperInfo paper, ViewHolder holder) {
		// 报纸对应的图标
		renderIcon(paper, holder.ivStatusIcon);

		// 标题
		holder.tvPaperTitle.setText(paper.getPaperTitle());

		// 子标题
		String[] subTitles = paper.getSubTitles();
		// With fewer than two subtitles, both subtitle views are emptied.
		if (subTitles.length > 1) {
			holder.tvSubTitle1.setText(subTitles[0]);
			holder.tvSubTitle2.setText(subTitles[1]);
		} else {
			holder.tvSubTitle1.setText("");
			holder.tvSubTitle2.setText("");
		}

		// 设置大小
		holder.tvFileSize.setText(String.valueOf(paper.getFileSize() / 1024)
				+ "K");

		// 设置时间
		holder.tvDate.setText(sdf.format(new Date(paper.getPubTime())));
		// The bar is hidden and the size, date and subtitle views are shown again, because
		// renderTask may have hidden them on a reused row.
		holder.cpDownloadProgress.setVisibility(View.GONE);

		holder.tvFileSize.setVisibility(View.VISIBLE);
		holder.tvDate.setVisibility(View.VISIBLE);
		holder.tvSubTitle1.setVisibility(View.VISIBLE);
		holder.tvSubTitle2.setVisibility(View.VISIBLE);
	}

	/**
	 * 渲染进度
	 * 
	 * @param task
	 * @param cpDownloadProgress
	 */
	protected void renderProgress(DownloadXebPaperTask task,
			CustomProgressBar cpDownloadProgress, TextView tvFileSize,
			TextView tvDate) {
		if (task == null || cpDownloadProgress == null || tvFileSize == null
				|| tvDate == null) {
			return;
		}

		// 进度条效果
		if (!task.isDownloading()) {
			// Not downloading and stopped without error gives style 2, an error gives 3, and
			// downloading or any other state gives 1.
			if (task.isStop() && !task.isError()) { // 说明是暂停状态
				cpDownloadProgress
						.setCustomProgressStyle(2);
			} else if (task.isError()) { // 说明错误
				cpDownloadProgress
						.setCustomProgressStyle(3);
			} else {
				cpDownloadProgress
						.setCustomProgressStyle(1);
			}
		} else
			cpDownloadProgress
					.setCustomProgressStyle(1);

		// Completed tasks show size and creation date instead of progress; the size is whole
		// kilobytes, e.g. 2,560,000 bytes gives 2500K.
		if (task.isCompleted()) {
			// 设置大小
			tvFileSize.setText(String.valueOf(task.getFileSize() / 1024) + "K");
			// 设置时间
			tvDate.setText(sdf.format(new Date(task.getCreateTaskTime())));
			cpDownloadProgress.setVisibility(View.GONE);
			tvFileSize.setVisibility(View.VISIBLE);
			tvDate.setVisibility(View.VISIBLE);
		} else {
			if (task.isWaiting()) {
				cpDownloadProgress.setVisibility(View.GONE);
				tvFileSize.setVisibility(View.GONE);
				tvDate.setVisibility(View.GONE);
			} else {
				// Percent is range*100/fileSize, e.g. 512000 of 2048000 gives 25; a size of zero
				// or less hides the bar and avoids the division.
				if (task.getFileSize() > 0) {
					cpDownloadProgress
							.setProgress((int) (task.getRange() * 100 / task
									.getFileSize()));
					cpDownloadProgress.setVisibility(View.VISIBLE);
				} else {
					cpDownloadProgress.setVisibility(View.GONE);
				}

				tvFileSize.setVisibility(View.GONE);
				tvDate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 渲染下载任务
	 * 
	 * @param task
	 * @param holder
	 */
	protected void renderTask(DownloadXebPaperTask task, ViewHolder holder) {
		// Tasks have no subtitles, so these views are hidden; renderPaper shows them again when
		// the row is reused for a paper.
		holder.tvSubTitle1.setVisibility(View.GONE);
		holder.tvSubTitle2.setVisibility(View.GONE);
		holder.tvPaperTitle.setText(task.getPaperTitle());
		renderIcon(task, holder.ivStatusIcon);
		renderProgress(task, holder.cpDownloadProgress, holder.tvFileSize,
				holder.tvDate);
	}

	/**
	 * 排序
	 * 
	 * @param sort
	 */
	public void sort(int sort) {
		// Sorts in place with TaskSortComparator and stores the type so later list updates keep
		// the same order; with no list the type is not stored, and no redraw is triggered here.
		if(mList != null) {
			TaskSortComparator comparator = new TaskSortComparator();
			comparator.setSort(sort);
			Collections.sort(mList, comparator);	
			this.sortType = sort;
		}
	}

	/**
	 * 更新报纸数据列表
	 */
	public synchronized void updatePaperList() {
		// Without external storage the list is left as it is. Otherwise the LocalPaperInfo entries
		// are dropped, the shelf's current papers are appended, tasks stay, and the whole list is
		// re-sorted; views are not notified here.
		if (Common.isExternalStorageAvailable()) {
			List newPaperList = mPaperShelfManager.loadPaperList();

			// 删除旧的报纸数据
			if (mList != null && !mList.isEmpty()) {
				for (Iterator it = mList.iterator(); it.hasNext();) {
					Cache c = (Cache) it.next();
					if (c instanceof LocalPaperInfo) {
						it.remove();
						mList.remove(c);
					}
				}
			}

			if (mList == null) {
				mList = new ArrayList();
			}

			mList.addAll(newPaperList);
			sort(sortType);
		}
	}

	/**
	 * 更新下载任务列表
	 */
	public synchronized void updateTaskList(List taskList, boolean isClear) {
		// A null task list or missing storage only logs a warning. Otherwise DownloadXebPaperTask
		// entries are removed while papers stay, and unless isClear is set the given tasks are
		// appended.
		if (taskList != null && Common.isExternalStorageAvailable()) {
			// 只有删除或添加了任务才刷新
			boolean isNotify = false;

			// 删除旧的数据
			if (mList != null && !mList.isEmpty()) {
				for (Iterator it = mList.iterator(); it.hasNext();) {
					Cache c = (Cache) it.next();
					if (c instanceof DownloadXebPaperTask) {
						it.remove();
						mList.remove(c);
						isNotify = true;
					}
				}
			}

			if (mList == null) {
				mList = new ArrayList();
			}

			if (!isClear) {
				for (DownloadTask task : (List<DownloadTask>) taskList) {
					// Downloading tasks are skipped only when the adapter was built with
					// isAddDownloadingTask false, as the batch-operation adapter does.
					if (!task.isDownloading() || isAddDownloadingTask) {
						mList.add(task);
						isNotify = true;
					} else {
						Log.i("It does not need add downloading task");
					}
				}
			}

			sort(sortType);

			// Notifies when a task was removed or added, so a clear refreshes the view too.
			if (isNotify) {
				refresh();
			}
		} else {
			Log.w("Unexcepted task list");
		}
	}
}
