/*
 * Orders shelf items, which are papers and download tasks mixed in one list. setSort picks the
 * mode, and compare reads times and titles through helpers that accept either type. Modes 1 and 2
 * fall back to receive time, newest first.
 */
package com.obvirio.epaper.activities.adapter;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.text.Collator;
import java.util.Comparator;

/**
 * 书架排序: 1 newest received first, 2 most recently read first, 3 by title. The list mixes
 * LocalPaperInfo and DownloadXebPaperTask; a task has no read time.
 */
public class TaskSortComparator implements Comparator<Object> {

	/**
	 * Any value other than 2 or 3 sorts like 1.
	 */
	private int sort = 1;

	/**
	 * Collator for the default locale, so titles sort by language rules rather than by char codes.
	 */
	private Collator collator = Collator.getInstance();

	public void setSort(int sort) {
		this.sort = sort;
	}

	private long receiveTime(Object o) {
		if (o instanceof LocalPaperInfo) {
			return ((LocalPaperInfo) o).getCreateTaskTime();
		}
		// Anything that is not a LocalPaperInfo is cast to DownloadXebPaperTask, so any other type
		// throws ClassCastException.
		return ((DownloadXebPaperTask) o).getCreateTaskTime();
	}

	private long readTime(Object o) {
		// A task's read time is 0, so in mode 2 tasks go after papers with a positive read time.
		return o instanceof LocalPaperInfo ? ((LocalPaperInfo) o).getLastReadTime() : 0;
	}

	private String title(Object o) {
		String title = o instanceof LocalPaperInfo ? ((LocalPaperInfo) o).getPaperTitle()
				: ((DownloadXebPaperTask) o).getPaperTitle();
		return title == null ? "" : title;
	}

	public int compare(Object lhs, Object rhs) {
		if (sort == 3) {
			return collator.compare(title(lhs), title(rhs));
		}
		if (sort == 2) {
			// The arguments are swapped to get descending order: read times 500 and 300 put the
			// 500 item first. Equal times, such as two tasks, fall through to receive time.
			int c = Long.compare(readTime(rhs), readTime(lhs));
			if (c != 0) {
				return c;
			}
		}
		return Long.compare(receiveTime(rhs), receiveTime(lhs));
	}
}
