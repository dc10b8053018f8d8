/*
 * Rebuilds the bookmark list from BookmarkManager after every change. initUI reads the paper from
 * the intent, fills the list through updateListView, and sets up two listeners: a long-press
 * dialog whose first entry calls deleteItem, and a tap that returns the bookmark's position with
 * RESULT_OK. Whichever of deleteItem or updateListView runs first creates the manager.
 * bookmarkList holds exactly the rows the adapter shows, so list positions index straight into it.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.BookmarkListAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;

/**
 * Lists the bookmarks stored for one paper, passed in under "key_bm_paper". A long press offers
 * deletion, and a tap returns that row's block id to the reader.
 */
public class ManageBookmarkActivity extends Activity {

	private ListView bookmarkListView;
	private BookmarkManager bookmarkManager;
	private LocalPaperInfo mPaperInfo;
	/**
	 * Rows currently shown. updateListView replaces the whole list rather than editing it, so
	 * adapter positions and list indexes always match.
	 */
	ArrayList bookmarkList;

	/**
	 * The list is reloaded only when the manager reports a successful delete; after a failed
	 * delete the rows stay as shown.
	 */
	final void deleteItem(int position) {
		if (bookmarkManager == null)
			bookmarkManager = new BookmarkManager(getApplicationContext());
		if (bookmarkManager.deleteBookmark((Bookmark) this.bookmarkList
				.get(position)))
			updateListView();
	}

	private void initUI() {
		setContentView(R.layout.bookmark_list);
		this.bookmarkListView = ((ListView) findViewById(R.id.bookmark_listview));
		// The activity needs a LocalPaperInfo under "key_bm_paper". With no extras, or with a null
		// value, the call on this line or on the log line below throws.
		this.mPaperInfo = ((LocalPaperInfo) getIntent().getExtras()
				.getSerializable("key_bm_paper"));
		Log.v(this.mPaperInfo.getFilePath());

		// The list is filled before the listeners are set, and updateListView relies on mPaperInfo
		// having been assigned just above.
		updateListView();
		bookmarkListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView parent,
							View itemView, final int position, long id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ManageBookmarkActivity.this);
						builder.setItems(R.array.bookmark_opertaion,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Only dialog entry 0 acts, by deleting the pressed row;
										// any other choice returns without a change.
										switch (which) {
										default:
											return;
										case 0:
											deleteItem(position);
										}
									}
								});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						// Returning true consumes the long press, so the tap listener does not
						// also fire for it.
						return true;
					}
				});
		this.bookmarkListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View itemView,
							int position, long id) {
					
						// Returns the tapped bookmark's block id to the reader, which renders it.
						Intent intent = new Intent();
						intent.putExtra("bm_position", ((Bookmark) bookmarkList.get(position)).getPosition());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}

	//设置适配器,显示条目
	private void updateListView() {
		// Without a paper the method returns early, so the list keeps whatever adapter it had
		// before, or none.
		if (this.mPaperInfo == null) {
			Log.v("mPaperInfo is null");
			return;
		}
		//获取数据库管理对象
		if (this.bookmarkManager == null)
			this.bookmarkManager = new BookmarkManager(getApplicationContext());
		//获取数据，获取的数据库中该份报纸标签的数据集合
		this.bookmarkList = this.bookmarkManager.getBookmarks(this.mPaperInfo);
		//设置数据适配器，传入数据，显示数据
		this.bookmarkListView.setAdapter(new BookmarkListAdapter(
				getBaseContext(), this.bookmarkList));
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("管理标签");
		menu.add("删除标签");
	}

}
