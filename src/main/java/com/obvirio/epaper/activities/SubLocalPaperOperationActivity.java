/*
 * Batch screen over the local paper shelf: the user checks papers in a list, then one commit
 * deletes or locks every checked, unlocked paper and closes the screen. The operator extra picks
 * the action and is shared by the adapter, the list filter and commit. checkedPapers is the single
 * source of the selection for both select-all and commit, and it drops locked papers even when
 * their rows are checked.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.BatOperateTaskListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.NotificationManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量删除/批量锁定 (extra "operator": 0 delete, 1 lock); returns RESULT_OK after a commit.
 */
public class SubLocalPaperOperationActivity extends Activity {

	/**
	 * commit treats 0 as delete and any other value as lock; only 1 adds the locked-paper filter.
	 */
	private int mOperator = 0;

	private ListView mListView;

	private BatOperateTaskListAdapter mAdapter;

	private PaperShelfManager mPaperShelfManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_local_paper_operation);
		mOperator = getIntent().getIntExtra("operator", 0);
		mPaperShelfManager = new PaperShelfManager(this);

		mListView = (ListView) findViewById(R.id.lst_task_manager_list);
		mAdapter = new BatOperateTaskListAdapter(this, null, mOperator);
		if (mOperator == 1) {
			// 已锁定的报纸不再列出
			mAdapter.addFilterPaperLocked();
		}
		mListView.setAdapter(mAdapter);
		// The adapter also serves as item click listener, so row taps go through it.
		mListView.setOnItemClickListener(mAdapter);

		((Button) findViewById(R.id.btn_select_all)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAll();
			}
		});
		((Button) findViewById(R.id.btn_commit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commit();
			}
		});
		// Called once here so the buttons reflect the initial selection.
		mAdapter.updateButton(mListView.getRootView());
	}

	private List checkedPapers() {
		List papers = new ArrayList();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		// Walks only the positions the ListView has recorded; entries with false values are
		// unchecked rows.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				Object item = mAdapter.getItem(checked.keyAt(i));
				if (item instanceof LocalPaperInfo && !((LocalPaperInfo) item).isLock()) {
					papers.add(item);
				}
			}
		}
		return papers;
	}

	/**
	 * 全选 (locked papers can not be chosen), or nothing when all are chosen already.
	 */
	private void selectAll() {
		int count = mAdapter.getCount(), free = 0;
		for (int i = 0; i < count; i++) {
			Object item = mAdapter.getItem(i);
			if (item instanceof LocalPaperInfo && !((LocalPaperInfo) item).isLock()) {
				free++;
			}
		}
		// Example: 5 unlocked papers with 5 checked give select false, which clears every row;
		// with 3 checked, all 5 unlocked rows are checked and locked rows are unchecked.
		boolean select = checkedPapers().size() < free;
		for (int i = 0; i < count; i++) {
			Object item = mAdapter.getItem(i);
			boolean lock = item instanceof LocalPaperInfo && ((LocalPaperInfo) item).isLock();
			mListView.setItemChecked(i, select && !lock);
		}
		mAdapter.refresh();
		mAdapter.updateButton(mListView.getRootView());
	}

	private void commit() {
		List papers = checkedPapers();
		for (int i = 0; i < papers.size(); i++) {
			LocalPaperInfo info = (LocalPaperInfo) papers.get(i);
			if (mOperator == 0) {
				// A paper is recorded as deleted only when deletePaper reports success.
				if (mPaperShelfManager.deletePaper(info)) {
					mPaperShelfManager.addPaperToDeletedPaper(info);
				}
			} else {
				mPaperShelfManager.lockPaper(info);
			}
		}
		// Notifications are cleared once after deleting, and not when nothing was chosen.
		if (mOperator == 0 && !papers.isEmpty()) {
			NotificationManagerImpl.getInstance(this).clearAllNotification();
		}
		// RESULT_OK is set even when no paper was chosen.
		setResult(RESULT_OK);
		finish();
	}
}
