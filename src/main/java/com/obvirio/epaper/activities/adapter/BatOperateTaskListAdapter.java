/*
 * Adapter for a batch-selection list whose rows carry a checkbox mirroring the ListView's checked
 * positions. It acts as the item click listener: a click toggles the row's checkbox and recounts
 * the selection to relabel the commit and select-all buttons, while a row with a hidden checkbox
 * is unchecked again at once. Locked papers and tasks hide their checkbox when the type is 0 or 1,
 * so they cannot be selected. addFilterPaperLocked narrows the list to unlocked papers and
 * cleanFilter restores the full list.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.widget.CustomProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量操作任务
 * 
 */
public class BatOperateTaskListAdapter extends BaseTaskListAdapter implements
		AdapterView.OnItemClickListener {

	/**
	 * Picks the commit label in updateButton; both 0 and 1 also hide the checkbox of locked rows.
	 */
	private int mType = 0;
	/**
	 * Full list saved by the first addFilterPaperLocked call; null until then.
	 */
	private List mListBak = null;

	/**
	 * Passes false so updateTaskList leaves downloading tasks out of this list.
	 */
	public BatOperateTaskListAdapter(Context context, List list, int type) {
		super(context, list, false);
		mType = type;
	}

	/**
	 * A reused row would otherwise show the previous row's checkbox state; positions absent from
	 * the sparse array count as unchecked, and a parent that is not a ListView leaves the box
	 * untouched.
	 */
	private void validateCheckItem(CheckBox cbChoose, int position,
			ViewGroup parent) {
		if (parent == null || !(parent instanceof ListView)) {
			return;
		}

		ListView listView = (ListView) parent;
		SparseBooleanArray booleanArray = listView.getCheckedItemPositions();

		boolean isSelected = false;

		for (int i = 0; i < booleanArray.size(); i++) {
			if (booleanArray.keyAt(i) == position) {
				isSelected = booleanArray.valueAt(i) ? true : false;

				break;
			}
		}

		if (isSelected) {
			cbChoose.setChecked(true);
		} else {
			cbChoose.setChecked(false);
		}
	}

	/**
	 * Always filters from the saved full list, so repeated calls do not narrow an already filtered
	 * list. Only unlocked LocalPaperInfo entries are kept and every task is dropped; nothing is
	 * notified, so the caller refreshes to redraw.
	 */
	public void addFilterPaperLocked() {
		if (mListBak == null) {
			mListBak = mList;
		}

		mList = new ArrayList();
		
		for (Cache cache : (List<Cache>) mListBak) {
			if (cache instanceof LocalPaperInfo) {
				LocalPaperInfo info = (LocalPaperInfo) cache;
				if (!info.isLock()) {
					mList.add(info);
				}
			}
		}
	}

	/**
	 * Restores the full list but keeps the backup, so a later filter starts from the same saved
	 * list.
	 */
	public void cleanFilter() {
		if (mListBak != null) {
			mList = mListBak;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns null instead of a row for an empty list or an out-of-range position.
		if (mList == null || mList.isEmpty() || mList.size() <= position) {
			return null;
		}

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					R.layout.download_manager_item_layout, null);
			holder = new ViewHolder();
			holder.ivStatusIcon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			holder.tvPaperTitle = (TextView) convertView
					.findViewById(R.id.tv_paper_title);
			holder.cpDownloadProgress = (CustomProgressBar) convertView
					.findViewById(R.id.cp_download_progress);
			holder.tvFileSize = (TextView) convertView
					.findViewById(R.id.tv_file_size);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvSubTitle1 = (TextView) convertView
					.findViewById(R.id.tv_paper_sub_title1);
			holder.tvSubTitle2 = (TextView) convertView
					.findViewById(R.id.tv_paper_sub_title2);
			holder.cbChoose = (CheckBox) convertView
					.findViewById(R.id.cb_choose);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mList != null) {
			holder.cbChoose.setVisibility(View.VISIBLE);
			// Not clickable, so a tap reaches onItemClick, which toggles the box itself.
			holder.cbChoose.setClickable(false);
			holder.cbChoose.setTag(position);

			Cache cache = (Cache) mList.get(position);

			validateCheckItem(holder.cbChoose, position, parent); // 验证
			if (cache instanceof DownloadXebPaperTask) {
				DownloadXebPaperTask task = (DownloadXebPaperTask) cache;
				renderTask(task, holder);

				if (task.isLock()) { // 锁定状态
					switch (mType) {
					case 0:
						holder.cbChoose.setVisibility(View.INVISIBLE);
						break;
					case 1:
						holder.cbChoose.setVisibility(View.INVISIBLE);
						break;
					}
				}
			} else if (cache instanceof LocalPaperInfo) {
				// 是否已读
				LocalPaperInfo paper = (LocalPaperInfo) cache;
				if(paper.isRead()){
				   // The paper whose id matches the last read one saved in preferences gets its
				   // own background; other read papers and unread papers get separate selectors.
				   if(prefs != null && paper.getMsgId().equals(prefs.getLastReadPaper())){
				      convertView.setBackgroundResource(R.drawable.listview_read_paper_select);
				   }else{
				      convertView.setBackgroundResource(R.drawable.listview_read_paper_selector);
				   }
				}else{
				    convertView.setBackgroundResource(R.drawable.listview_unread_paper_selector);
				}
				renderPaper(paper, holder);
				if (paper.isLock()) { // 锁定状态
					switch (mType) {
					case 0:
						holder.cbChoose.setVisibility(View.INVISIBLE);
						break;
					case 1:
						holder.cbChoose.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (view == null || !(parent instanceof ListView)) {
			return;
		}

		ListView listView = (ListView) parent;
		CheckBox cbChoose = (CheckBox) view.findViewById(R.id.cb_choose);

		// A hidden checkbox marks a locked row, so the check the ListView set for this click is
		// undone.
		if (cbChoose.getVisibility() == View.INVISIBLE) { // 自动撤回
			listView.setItemChecked(position, false);
		} else { // 修改更新
			cbChoose.toggle();
			updateButton(view.getRootView());
		}
	}

	/**
	 * Only true entries are counted, as the sparse array can also hold unchecked positions. Three
	 * checked rows give the type's label followed by (3) and enable the commit button; none
	 * disables it. Select-all shows its opposite label only when the count equals getCount().
	 */
	public void updateButton(View rootView) {
		Button commitBtn = (Button) rootView.findViewById(R.id.btn_commit);
		Button selectAllBtn = (Button) rootView
				.findViewById(R.id.btn_select_all);
		ListView lstTask = (ListView) rootView
				.findViewById(R.id.lst_task_manager_list);

		selectAllBtn.setText(context.getString(R.string.selectAll)); // 如果不全选，底部的取按钮文本也更新

		SparseBooleanArray booleanArray = lstTask.getCheckedItemPositions();
		int selectedNum = 0;
		for (int j = 0; j < booleanArray.size(); j++) {
			if (booleanArray.valueAt(j)) {
				selectedNum++;
			}
		}

		StringBuilder titleBuilder = new StringBuilder();

		if (mType == 0) { // 批量删除状态
			titleBuilder.append(context
					.getString(R.string.batchDeleteBtnString));
		} else if (mType == 1) {
			titleBuilder.append(context
					.getString(R.string.batchDeleteUnKeepString));
		}

		commitBtn.setEnabled(true);

		if (selectedNum > 0) {
			titleBuilder.append("(");
			titleBuilder.append(selectedNum);
			titleBuilder.append(")");

			commitBtn.setEnabled(true);

			if (selectedNum == getCount()) { // 已经全选
				selectAllBtn
						.setText(context.getString(R.string.selectAllOpp));
			}
		} else {
			commitBtn.setEnabled(false);
		}

		commitBtn.setText(titleBuilder.toString());
	}

}
