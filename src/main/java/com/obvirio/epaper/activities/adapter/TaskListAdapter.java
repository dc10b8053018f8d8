/*
 * Shows download tasks and locally stored papers in one list, drawing each row according to its
 * type. addFilter keeps the full list in mListBak on its first call, then rebuilds mList from it
 * with the entries whose titles contain the filter; clearFilter puts the full list back. A task
 * row's pause/resume button reports each toggle to the IDownloadStatusListener. refresh also asks
 * the badge callback to update.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.IDownloadStatusListener;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.IUpdateBadge;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskListAdapter extends BaseTaskListAdapter {

	/**
	 * Holds the full list captured on the first addFilter call; every later filter searches this
	 * list, not the narrowed mList.
	 */
	private List mListBak = null;
	private IUpdateBadge mIUpdateBadge;
	IDownloadStatusListener statusListener;

	public TaskListAdapter(Context context, List list, IUpdateBadge callback, IDownloadStatusListener statusListener) {
		super(context, list);
		this.mIUpdateBadge = callback;
		this.statusListener = statusListener;
	}

	public void addFilter(String filter) {
		if (mListBak == null) {
			mListBak = mList;
		}
		// A null or empty filter restores the full list.
		if (filter != null && !filter.equals("")) {
			mList = new ArrayList();
			for (Iterator iterator = mListBak.iterator(); iterator.hasNext(); ) {
				Cache cache = (Cache) iterator.next();
				if (cache instanceof DownloadXebPaperTask) {
					DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
					// contains is case-sensitive, so the filter "daily" does not match a title
					// "Daily News".
					if (task.getPaperTitle().contains(filter)) {
						mList.add(task);
					}
				} else if (cache instanceof LocalPaperInfo) {
					LocalPaperInfo lpi = (LocalPaperInfo) cache;
					if (lpi.getPaperTitle().contains(filter)) {
						mList.add(lpi);
					} else if (lpi.getSubTitles().length > 0) {
						for (String subTitle : lpi.getSubTitles()) {
							if (subTitle.contains(filter)) {
								mList.add(lpi);
								break;
							}
						}
					}
				}
				else {
					Log.w("unexcepted object");
				}
			}
		} else {
			mList = mListBak;
		}
	}

	public void clearFilter() {
		if (mListBak != null) {
			mList = mListBak;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Returns no view when position lies beyond the current list, which may be filtered.
		if (mList == null || mList.isEmpty() || mList.size() <= position) {
			return view;
		}
		ViewHolder holder = null;
		// Lookups are done once per inflated row and kept in a ViewHolder tag, which recycled rows
		// reuse.
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.task_list_item, parent, false);
			holder = new ViewHolder();
			holder.ivStatusIcon = (ImageView) view.findViewById(R.id.task_list_item_status_icon);
			holder.tvPaperTitle = (TextView) view.findViewById(R.id.task_list_item_paper_title);
			holder.cpDownloadProgress = (CustomProgressBar) view.findViewById(R.id.task_list_item_download_progress);
			holder.tvFileSize = (TextView) view.findViewById(R.id.task_list_item_filesize);
			holder.tvDate = (TextView) view.findViewById(R.id.task_list_item_date);
			holder.tvSubTitle1 = (TextView) view.findViewById(R.id.task_list_item_paper_subtitle1);
			holder.tvSubTitle2 = (TextView) view.findViewById(R.id.task_list_item_paper_subtitle2);
			holder.btnDownload = (Button) view.findViewById(R.id.task_list_item_operation_btn);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		Cache cache = (Cache) mList.get(position);
		if (cache instanceof DownloadXebPaperTask) {
			
			final DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
			
			holder.btnDownload.setVisibility(View.VISIBLE);
			// The label shows the action that can be taken: pause while the task is downloading,
			// resume otherwise.
			if(task.isDownloading()) {
				holder.btnDownload.setText(R.string.download_btn_pause);
			} else {
				holder.btnDownload.setText(R.string.download_btn_resume);
			}

			// The listener is set again on every bind, so a recycled button acts on the task now
			// shown in its row.
			holder.btnDownload.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Button btn = (Button) v;
					Log.d("btn onClick----> " + btn.getText());
					boolean startDownload = false;
					// The button's label holds its state: the text is compared with the resume
					// string to pick the new label and the flag passed to the listener.
					if(btn.getText().equals(context.getResources().getString(R.string.download_btn_resume))) {
						btn.setText(R.string.download_btn_pause);
						startDownload = false;
					} else {
						btn.setText(R.string.download_btn_resume);
						startDownload = true;
					}
					statusListener.onDownloadStatusChanged(task, startDownload);
				}
			});

			view.setBackgroundResource(R.drawable.download_task_item_bg_selector);

			renderTask(task, holder);
		} else if (cache instanceof LocalPaperInfo) {
			// Local papers have no button; it is hidden because a recycled row may have shown it.
			holder.btnDownload.setVisibility(View.GONE);
			LocalPaperInfo info = (LocalPaperInfo) cache;
			if (info.isRead()) {
				// Among read papers, only the one whose message id matches the last read paper in
				// prefs gets the highlighted background.
				if (prefs != null && info.getMsgId().equals(
						prefs.getLastReadPaper())) {
					view.setBackgroundResource(R.drawable.download_task_item_now_latest_readpaper_bg_selector);
				} else {
					view.setBackgroundResource(R.drawable.download_task_item_bg_selector);
				}
			} else {
				// An unread paper with a last read time of 0 has never been opened and gets the
				// unread background.
				if(info.getLastReadTime() == 0) {
					view.setBackgroundResource(R.drawable.paper_list_item_bg_unread_selector);
				} else {
					view.setBackgroundResource(R.drawable.download_task_item_bg_selector);
				}
				
			}

			renderPaper(info, holder);
		}

		return view;
	}
	
	/**
	 * Runs the base refresh, then updates the badge if a callback was supplied.
	 */
	public void refresh() {
		super.refresh();
		if (mIUpdateBadge != null) {
			mIUpdateBadge.updateBadge();
		}
	}
}
