/*
 * Shows the papers already on the device and the unfinished download tasks in one list, and lets
 * the user open, lock, unlock, delete, pause or resume them. onCreate builds the list around a
 * TaskListAdapter, and initData then fills popMenus with the localized labels that both long-press
 * menus compare against, so those menus depend on initData having run. Paper operations go through
 * mPaperShelfManager, which updateBadge creates lazily from onStart. Task operations go through
 * the bound mIBinderService. After a paper changes, the adapter reloads with updatePaperList and
 * redraws with refresh. Batch work, sorting, search and reading are handed to other activities or
 * dialogs, and their results reload the list in onActivityResult.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.adapter.TaskListAdapter;
import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.core.IDownloadStatusListener;
import com.obvirio.epaper.core.IUsbListener;
import com.obvirio.epaper.core.UsbBroadCastReceiver;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.IUpdateBadge;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;

import java.io.File;
import java.util.Hashtable;

public class ViewLocalPaperActivity extends BasePaperListActivity implements IDownloadStatusListener, IUsbListener,
        IUpdateBadge
{
    /**
     * Request code for the batch lock screen; onActivityResult reloads the list only when that
     * screen returns RESULT_OK.
     */
    private final int               REQUEST_CODE_BAT_LOCK              = 1;

    /**
     * Request code for the batch delete screen; it shares the RESULT_OK reload branch with batch
     * lock.
     */
    private final int               REQUEST_CODE_BAT_DELETE            = 2;

    /**
     * Request code for either reader activity; the list is reloaded on return whatever the result
     * code is.
     */
    private final int               REQUEST_CODE_READ_XEB_PAPER        = 3;

    /**
     * Preference key holding one of the three SORT_TYPE values; SortOnClickListener writes it and
     * showSortMenu reads it.
     */
    private final String            KEY_SORT_SHARED_PREFERENCE         = "sort_by";

    /**
     * The sort types are stored values 1 to 3, not dialog positions; showSortMenu and
     * SortOnClickListener translate between the two.
     */
    private final int               SORT_TYPE_RECEIVE_TIME             = 1;

    private final int               SORT_TYPE_READ_TIME_RECENTLY       = 2;

    private final int               SORT_TYPE_PAPER_NAME               = 3;

    /**
     * Maps each OperatorType name to its localized menu label; it is filled in initData and read
     * by both option menus, which match clicked labels against these values.
     */
    Hashtable                       popMenus;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog; ids not listed here are left to
     * the superclass.
     */
    private final int               DIALOG_SUBSCRIBE_LOADING           = 1;
    private final int               DIALOG_SUBSCRIBE_FAILURE            = 2;
    private final int               DIALOG_DOWNLOAD_PAPER              = 3;
    private final int               DIALOG_SDCARD_INVALID              = 4;
    private final int               DIALOG_FIRST_ENTER                 = 5;
    private final int               DIALOG_FIRST_ENTER_FREE_NET        = 6;

    /**
     * Handles a pick in the sort dialog: it saves the choice as a sort type, re-sorts the adapter
     * and closes the dialog.
     */
    private class SortOnClickListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which) {
            Resources resources = getResources();
            String[] sortEntries = resources.getStringArray(R.array.entries_sort_by);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ViewLocalPaperActivity.this);
            SharedPreferences.Editor editor = pref.edit();
            // Maps dialog position to stored type: 0 gives 1, 1 gives 2, 2 gives 3, and any other
            // position falls back to 1.
            editor.putInt(KEY_SORT_SHARED_PREFERENCE, which == 0 ? SORT_TYPE_RECEIVE_TIME : which == 1 ? SORT_TYPE_READ_TIME_RECENTLY : which == 2 ? SORT_TYPE_PAPER_NAME
                    : SORT_TYPE_RECEIVE_TIME);
            // The preference is committed before re-sorting, so the choice is kept even when no
            // label below matches.
            editor.commit();
            // The adapter is re-sorted by comparing the chosen entry's text with string resources,
            // not by position, so a label that matches none of the three leaves the current order
            // in place.
            if (sortEntries[which].equals(resources.getString(R.string.str_sort_by_title))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_PAPER_NAME);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            } else if (sortEntries[which].equals(resources.getString(R.string.str_sort_by_received))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_READ_TIME_RECENTLY);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            } else if (sortEntries[which].equals(resources.getString(R.string.str_sort_by_newpaper))) {
                ((TaskListAdapter) mListView.getAdapter()).sort(SORT_TYPE_RECEIVE_TIME);
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            }
            // The dialog is dismissed here because single-choice items do not close the dialog on
            // their own.
            dialog.dismiss();
        }
    }

    /**
     * Opens a finished paper in the reader chosen by its type; rows that are still download tasks
     * are ignored.
     */
    private class TaskOnItemClickListener implements AdapterView.OnItemClickListener
    {
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick (android.widget.AdapterView, android.view.View,
         * int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TaskListAdapter adapter = (TaskListAdapter) parent.getAdapter();
            // The position indexes the adapter's total list, so the entry is the cache object
            // behind the tapped row.
            Cache cache = (Cache) adapter.getTotalList().get(position);

            if (cache == null) {
                Log.w("the local paper is not exist");
                return;
            }

            // Only LocalPaperInfo entries are readable; download tasks in the same list stop here
            // with a log line.
            if (!(cache instanceof LocalPaperInfo)) {
                Log.w("the file is not dowload complete");
                return;
            }

            LocalPaperInfo item = (LocalPaperInfo) cache;
            // The file can vanish from storage while the entry stays in the list, so its existence
            // is checked before a reader is started.
            if (!FileUtil.isExist(item.getFilePath())) {
                ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_file_not_exist);
            } else {
                Intent intent = new Intent();

                intent.setClass(ViewLocalPaperActivity.this, XebMagazineReaderActivity.class);

                // A vType of "1" selects the magazine reader; any other value, null included,
                // selects the paper reader and replaces the class set just above.
                if ("1".equals(item.getvType())) {
                    intent.setClass(ViewLocalPaperActivity.this, XebMagazineReaderActivity.class);
                } else {
                    intent.setClass(ViewLocalPaperActivity.this, XebPaperReaderActivity.class);
                }

                Bundle extras = new Bundle();
                // The reader gets the whole LocalPaperInfo under "key_read_paper", so the object
                // must stay Serializable.
                extras.putSerializable("key_read_paper", item);
                intent.putExtras(extras);
                // Started for a result so that onActivityResult reloads the list and shows the
                // updated reading progress.
                startActivityForResult(intent, REQUEST_CODE_READ_XEB_PAPER);
            }
        }
    }

    /**
     * Shows the task menu for a download task and the paper menu for any other entry.
     */
    private class TaskOnItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick (android.widget.AdapterView,
         * android.view.View, int, long)
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Cache cache = (Cache) ((TaskListAdapter) parent.getAdapter()).getTotalList().get(position);
            if (cache instanceof DownloadXebPaperTask) {
                buildTaskOptionMenu((DownloadXebPaperTask) cache);
            } else {
                buildPaperOptionMenu((LocalPaperInfo) cache);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * Each constant's name is a key in popMenus; the option menus recover the chosen action by
     * comparing label text against these entries.
     */
    private enum OperatorType
    {
        LOCK, UNLOCK, DELETE, STOP, RESTART
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Batch screens change many papers at once, so on RESULT_OK the adapter reloads from the
        // shelf; a cancel leaves the list untouched.
        if (requestCode == REQUEST_CODE_BAT_DELETE || requestCode == REQUEST_CODE_BAT_LOCK) {
            if (resultCode == Activity.RESULT_OK) {
                // The list is hidden while the adapter rebuilds its data and shown again
                // afterwards.
                mListView.setVisibility(View.GONE);
                BaseTaskListAdapter adapter = (BaseTaskListAdapter) mListView.getAdapter();
                adapter.updatePaperList();
                adapter.refresh();
                mListView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_CODE_READ_XEB_PAPER) {
            // 更新新闻阅读的进度
            mListView.setVisibility(View.GONE);
            // Runs on every return from a reader, including back presses, because reading progress
            // may have changed.
            BaseTaskListAdapter adapter = (BaseTaskListAdapter) mListView.getAdapter();
            adapter.updatePaperList();
            adapter.refresh();
            mListView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initComponent must run first because initData may show a first-run dialog over the
        // layout set up here.
        initComponent();
        initData();
    }

    private void batchDelete() {
        Intent intent = new Intent(ViewLocalPaperActivity.this, SubLocalPaperOperationActivity.class);
        Bundle args = new Bundle();
        // Operator 0 asks SubLocalPaperOperationActivity for batch delete; batchLock sends 1.
        args.putInt("operator", 0);
        intent.putExtras(args);
        startActivityForResult(intent, REQUEST_CODE_BAT_DELETE);
    }

    private void batchLock() {
        Intent intent = new Intent(ViewLocalPaperActivity.this, SubLocalPaperOperationActivity.class);
        Bundle args = new Bundle();
        // Operator 1 asks for batch lock.
        args.putInt("operator", 1);
        intent.putExtras(args);
        startActivityForResult(intent, REQUEST_CODE_BAT_LOCK);
    }

    /**
     * Builds a long-press menu for a stored paper; the items shown depend on whether it is locked.
     */
    final void buildPaperOptionMenu(final LocalPaperInfo info) {
        if (info == null) {
            Log.w("unexcepted paper");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(info.getPaperTitle());

        final CharSequence[] sequences;

        // A locked paper offers only Unlock, so it must be unlocked before Delete appears.
        if (info.isLock()) {
            sequences = new CharSequence[] { (CharSequence) popMenus.get(OperatorType.UNLOCK.toString()) };
        } else {
            sequences = new CharSequence[] { (CharSequence) popMenus.get(OperatorType.LOCK.toString()),
                    (CharSequence) popMenus.get(OperatorType.DELETE.toString()) };
        }

        builder.setItems(sequences, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is compared with popMenus because the same index means
                // different actions for locked and unlocked papers.
                CharSequence cs = sequences[which];

                if (cs.equals(popMenus.get(OperatorType.UNLOCK.toString()))) {
                    unlockPaper(info);
                } else if (cs.equals(popMenus.get(OperatorType.LOCK.toString()))) {
                    lockPaper(info);
                } else if (cs.equals(popMenus.get(OperatorType.DELETE.toString()))) {
                    deletePaper(info);
                }
            }
        }).create().show();
    }

    /**
     * Builds a three-item menu for a download task: slot 0 is Restart or Stop, slot 1 is Unlock or
     * Lock, and slot 2 is always Delete.
     */
    final void buildTaskOptionMenu(final DownloadXebPaperTask task) {

        if (task == null) {
            Log.w("unexcepted task");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(task.getPaperTitle());

        final CharSequence[] sequences = new CharSequence[3];

        // A waiting task is treated like a stopped one and is offered Restart.
        if (task.isStop() || task.isWaiting()) {
            sequences[0] = (CharSequence) popMenus.get(OperatorType.RESTART.toString());
        } else {
            sequences[0] = (CharSequence) popMenus.get(OperatorType.STOP.toString());
        }

        if (task.isLock()) {
            sequences[1] = (CharSequence) popMenus.get(OperatorType.UNLOCK.toString());
        } else {
            sequences[1] = (CharSequence) popMenus.get(OperatorType.LOCK.toString());
        }

        sequences[2] = (CharSequence) popMenus.get(OperatorType.DELETE.toString());

        builder.setItems(sequences, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CharSequence cs = sequences[which];

                // Branches are tested in order, so if two labels were localized to the same text,
                // the earlier action would win.
                if (cs.equals(popMenus.get(OperatorType.RESTART.toString()))) {
                    startTask(task);
                } else if (cs.equals(popMenus.get(OperatorType.STOP.toString()))) {
                    stopTask(task);
                } else if (cs.equals(popMenus.get(OperatorType.UNLOCK.toString()))) {
                    unLockTask(task);
                } else if (cs.equals(popMenus.get(OperatorType.LOCK.toString()))) {
                    lockTask(task);
                } else if (cs.equals(popMenus.get(OperatorType.DELETE.toString()))) {
                    deleteTask(task);
                } else {
                    Log.w("unexcepted operation type");
                }
            }
        }).create().show();
    }

    /**
     * Deletes a stored paper after a non-cancelable confirmation; locked papers are refused with a
     * toast.
     */
    final void deletePaper(final LocalPaperInfo info) {

        // mPaperShelfManager is first created in updateBadge, which onStart calls, so this guard
        // only trips if that has not happened yet.
        if (mPaperShelfManager == null) {
            Log.w("non init paper manager");
            return;
        }

        if (info.isLock()) {
            ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_unable_delete_for_lock);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_confirm_delete).setCancelable(false)
                    .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The paper is recorded as deleted and the list reloaded only when the
                            // shelf reports success; on failure the dialog just closes.
                            if (mPaperShelfManager.deletePaper(info)) {
                                // The deleted paper is added to the shelf's deleted list.
                                mPaperShelfManager.addPaperToDeletedPaper(info);
                                TaskListAdapter adapter = (TaskListAdapter) mListView.getAdapter();
                                adapter.updatePaperList();
                                adapter.refresh();
                                //删除任务，就清除所有通知
                                NotificationManagerImpl.getInstance(ViewLocalPaperActivity.this).clearAllNotification();
                            }

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Deletes an unfinished download through the service after confirmation; running or locked
     * tasks are refused first.
     */
    final void deleteTask(final DownloadTask task) {
        if (task == null || !(task instanceof DownloadXebPaperTask)) {
            Log.w("The unexcepted task type");
            return;
        }
        // A task must be stopped before it can be deleted; the user is told to stop it and nothing
        // else happens.
        if (task.isDownloading()) {
            ToastUtil.ToastLong(getBaseContext(), R.string.str_stop_download_first);
        } else if (((DownloadXebPaperTask) task).isLock()) {
            ToastUtil.ToastShort(getBaseContext(), R.string.str_unable_delete_for_lock);
        } else if (mIBinderService != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_alert_title);

            builder.setMessage(R.string.str_confirm_delete).setCancelable(false)
                    .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the service is told; this method does not refresh the adapter
                            // itself.
                            mIBinderService.delTask(task);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Warns when external storage is unavailable; otherwise it shows the first-run tip until the
     * user opts out.
     */
    private void firstTime() {
        if (!Common.isExternalStorageAvailable()) {
            showDialog(DIALOG_SDCARD_INVALID);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // first_time defaults to true, so the tip appears on every start until the checkbox in
            // that dialog sets it to false.
            boolean isFirstTime = prefs.getBoolean("first_time", true);
            if (isFirstTime) {
                // showDialog creates the dialog through onCreateDialog once and reuses it on later
                // calls.
                showDialog(DIALOG_FIRST_ENTER);
            }
        }
    }

    /**
     * Inflates the layout, attaches a new adapter and listeners to the list, and wires the search
     * bar.
     */
    private void initComponent() {
        View view = View.inflate(this, R.layout.self_defined, null);
        setContentView(view);

        mListView = (ListView) view.findViewById(R.id.paper_list_view);
        // This same construction is repeated in onSdConnect when the adapter is recreated.
        mListView.setAdapter(new TaskListAdapter(this.getBaseContext(), null, this, this));
        mListView.setOnItemClickListener(new TaskOnItemClickListener());
        mListView.setOnItemLongClickListener(new TaskOnItemLongClickListener());

        // The subscribe area is hidden here; onMenuOpened checks this same view's visibility.
        view.findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
        Button btnCancelSearch = (Button) view.findViewById(R.id.btn_cancel_search);
        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TaskListAdapter) mListView.getAdapter()).clearFilter();
                ((TaskListAdapter) mListView.getAdapter()).refresh();
                // The parent is cast to MainActivity; isSearchMode is reset only when a parent
                // exists.
                MainActivity mainActivity = (MainActivity) getParent();
                if (mainActivity != null) {
                    mainActivity.toggleSearchPanel(view, false);
                    isSearchMode = false;
                }
            }
        });

        // Each text change replaces the filter with the full current text and redraws the list, so
        // filtering follows every keystroke.
        EditText edtSearch = (EditText) view.findViewById(R.id.et_search);
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((TaskListAdapter) mListView.getAdapter()).addFilter(s.toString());
                ((TaskListAdapter) mListView.getAdapter()).refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initData() {

        // The USB listener registered here is removed again in onDestroy.
        UsbBroadCastReceiver.addListener(this);

        Resources resources = getResources();

        // The Hashtable is raw, so its values are cast back to CharSequence where the menus read
        // them.
        popMenus = new Hashtable();

        for (OperatorType operator : OperatorType.values()) {
            // Comparing toString values is the same as comparing the enum constants, because an
            // enum's toString returns its name unless overridden.
            if (operator.toString().equals(OperatorType.DELETE.toString())) {
                popMenus.put(operator.toString(), resources.getString(R.string.str_delete));
            } else if (operator.toString().equals(OperatorType.LOCK.toString())) {
                popMenus.put(operator.toString(), resources.getString(R.string.str_lock));
            } else if (operator.toString().equals(OperatorType.RESTART.toString())) {
                popMenus.put(operator.toString(), resources.getString(R.string.str_restart));
            } else if (operator.toString().equals(OperatorType.STOP.toString())) {
                popMenus.put(operator.toString(), resources.getString(R.string.str_stop));
            } else if (operator.toString().equals(OperatorType.UNLOCK.toString())) {
                popMenus.put(operator.toString(), resources.getString(R.string.str_unlock));
            }
        }

        // 第一次进入,显示第一次进入的提示
        firstTime();
    }

    final void jumpToPrefs() {
        Intent intent = new Intent(this, SubMoreSettingsActivity.class);
        // NEW_TASK starts the settings screen in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Locks a stored paper; an already locked paper gets a toast, and a failed lock leaves the
     * list unchanged.
     */
    final void lockPaper(final LocalPaperInfo info) {
        if (mPaperShelfManager == null) {
            Log.w("non init paper manager");
            return;
        }

        if (info.isLock()) {
            ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_lock_for_lock);
        } else if (mPaperShelfManager.lockPaper(info)) {
            TaskListAdapter adapter = (TaskListAdapter) mListView.getAdapter();
            adapter.updatePaperList();
            adapter.refresh();
        }
    }

    /**
     * Asks the service to lock a download task; it returns early for null, for other task types
     * and for tasks that are already locked.
     */
    final void lockTask(final DownloadTask task) {
        if (task == null || !(task instanceof DownloadXebPaperTask)) {
            Log.w("The unexcepted task type");
            return;
        }
        if (((DownloadXebPaperTask) task).isLock()) {
            ToastUtil.ToastLong(getBaseContext(), R.string.str_lock_for_lock);
            Log.w("The task is lock already");
            return;
        }
        // With no bound service, the lock request is dropped without a message.
        if (mIBinderService != null) {
            mIBinderService.lockTask(task);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_SUBSCRIBE_LOADING:
            // Message-only dialog with no buttons.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title).setMessage(R.string.str_refreshing)
                    .create();
            break;
        case DIALOG_SUBSCRIBE_FAILURE:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title)
                    .setMessage(R.string.str_download_error).create();
            break;
        // Uses the same download error text as DIALOG_SUBSCRIBE_FAILURE.
        case DIALOG_DOWNLOAD_PAPER:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title)
                    .setMessage(R.string.str_download_error).create();
            break;
        case DIALOG_SDCARD_INVALID:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title)
                    .setMessage(R.string.str_sdcard_invalid)
                    .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            break;
        // The first-run dialog saves first_time=false only if its checkbox is ticked, so an
        // unticked confirm lets the tip appear again.
        case DIALOG_FIRST_ENTER: {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.msg_prompt_no_again, (ViewGroup) findViewById(R.id.msg_prompt));
            final CheckBox box = (CheckBox) layout.findViewById(R.id.cbIsNoPrompt);
            TextView txtPrompt = (TextView) layout.findViewById(R.id.txtPrompt);
            txtPrompt.setText(R.string.str_first_enter_tip);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title).setView(layout)
                    .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (box.isChecked()) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewLocalPaperActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("first_time", false);
                                editor.commit();
                            }
                            dialog.dismiss();
                        }
                    }).create();
        }
            break;
        // Same prompt layout with a different tip; either button saves the opt-out when the box is
        // ticked, and the positive one then opens settings.
        case DIALOG_FIRST_ENTER_FREE_NET: {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.msg_prompt_no_again, (ViewGroup) findViewById(R.id.msg_prompt));
            TextView txtPrompt = (TextView) layout.findViewById(R.id.txtPrompt);
            txtPrompt.setText(R.string.str_first_enter_tip_free_net);
            final CheckBox box = (CheckBox) layout.findViewById(R.id.cbIsNoPrompt);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.str_alert_title).setView(layout)
                    .setNegativeButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (box.isChecked()) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewLocalPaperActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("first_time", false);
                                editor.commit();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_jumb_to_prefs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (box.isChecked()) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewLocalPaperActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("first_time", false);
                                editor.commit();
                            }
                            dialog.dismiss();
                            // Settings are opened after the dialog is dismissed.
                            jumpToPrefs();
                        }
                    }).create();
        }
            break;
        default:
            // Ids not handled here, such as DIALOG_NETWORK_INVALID_AND_WARN used by refresh, go to
            // the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.local_paper_option_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in initData.
        UsbBroadCastReceiver.removeListener(this);
        // The adapter can be null after onSdEject, so both the list and the adapter are checked
        // before bitmaps are recycled.
        if (mListView != null) {
            TaskListAdapter adapter = (TaskListAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.bitmapRecycle();
            }
        }
    }

    /**
     * Toggles a task between running and stopped from a list row, unless its download is already
     * past 90 percent.
     */
    @Override
    public void onDownloadStatusChanged(DownloadXebPaperTask task, boolean downloading) {
        long size = task.getFileSize();
        // A zero file size is replaced by 1 to avoid dividing by zero; a 5,000 byte partial file
        // then computes as 500000 percent and is never toggled.
        size = size == 0 ? 1 : size;
        // Example: 1,500,000 of 2,000,000 bytes gives 150,000,000 / 2,000,000 = 75, which is
        // toggled; 1,900,000 bytes gives 95, which is ignored. A missing file has length 0 and
        // gives 0.
        int progress = (int) (((new File(task.getFilePath()).length() * 100) / size));
        // 下载进度大于90%的任务不允许暂停
        if (progress <= 90) {
            // A running task is stopped and an idle one is started.
            if (downloading) {
                stopTask(task);
            } else {
                startTask(task);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onMenuOpened(int, android.view.Menu)
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean result = false;

        // While the subscribe area is visible, the superclass is not called and false is returned.
        if (getWindow().getDecorView().findViewById(R.id.subscribe_layout).getVisibility() == View.VISIBLE) {

        } else {
            // Opening the menu leaves search mode.
            isSearchMode = false;
            result = super.onMenuOpened(featureId, menu);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action is chosen by menu item id, and the superclass result is always returned.
        if (item.getItemId() == R.id.option_menu_search) {
            search();
        } else if (item.getItemId() == R.id.option_menu_batch_delete) {
            batchDelete();
        } else if (item.getItemId() == R.id.option_menu_sort) {
            showSortMenu();
        } else if (item.getItemId() == R.id.option_menu_refresh) {
            // The toast is shown before refresh, even when refresh ends in the network dialog.
            ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_try_refresh_paper);
            refresh();
        } else if (item.getItemId() == R.id.option_menu_batch_lock) {
            batchLock();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Mirrors lockPaper: an unlocked paper gets a toast, and the list reloads only on a successful
     * unlock.
     */
    final void unlockPaper(final LocalPaperInfo info) {
        if (mPaperShelfManager == null) {
            Log.w("non init paper manager");
            return;
        }

        if (!info.isLock()) {
            ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_unlock_for_unlock);
        } else if (mPaperShelfManager.unlockPaper(info)) {
            TaskListAdapter adapter = (TaskListAdapter) mListView.getAdapter();
            adapter.updatePaperList();
            adapter.refresh();
        }
    }

    /**
     * Mirrors lockTask: it asks the service to unlock the task only when the task is locked and a
     * service is bound.
     */
    final void unLockTask(final DownloadTask task) {
        if (task == null || !(task instanceof DownloadXebPaperTask)) {
            Log.w("The unexcepted task type");
            return;
        }
        DownloadXebPaperTask downloadXebPaperTask = (DownloadXebPaperTask) task;
        if (!downloadXebPaperTask.isLock()) {
            ToastUtil.ToastLong(getBaseContext(), R.string.str_unlock_for_unlock);
            Log.w("The task is unlock already");
            return;
        }
        if (mIBinderService != null) {
            mIBinderService.unlockTask(downloadXebPaperTask);
        }
    }

    /**
     * Logs menu key events and passes every event on unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            Log.v("test");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears only the flag; the search panel and the filter are left as they are.
     */
    public void exitSearchMode() {
        isSearchMode = false;
    }

    /**
     * Asks the service to re-query papers when the network check passes and the
     * isCMMMDefaultAPNAvailable check is false; otherwise it shows the network warning.
     */
    private void refresh() {
        if (Common.checkNetWorkState(this) && !Common.isCMMMDefaultAPNAvailable(this)) {
            if (mIBinderService != null) {
                // With no bound service, nothing happens even when the network check passes.
                mIBinderService.refreshQueryTask(true, "0,1,2,3");
            }
        } else {
            showDialog(DIALOG_NETWORK_INVALID_AND_WARN);
        }
    }

    private void search() {
        MainActivity mainActivity = (MainActivity) this.getParent();
        if (mainActivity == null) {
            Log.w("Unexcepted parent activity type");
            return;
        }
        // isSearchMode follows whatever toggleSearchPanel returns rather than being set to true
        // unconditionally.
        isSearchMode = mainActivity.toggleSearchPanel(this.getWindow().getDecorView(), true);
    }

    private void showSortMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_sort_by);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference defaults to receive time, which gives checked position 0.
        int value = pref.getInt(KEY_SORT_SHARED_PREFERENCE, SORT_TYPE_RECEIVE_TIME);
        // A stored value outside 1 to 3 leaves position 1 checked.
        int checkedItem = 1;

        if (value == SORT_TYPE_RECEIVE_TIME) {
            checkedItem = 0;
        } else if (value == SORT_TYPE_READ_TIME_RECENTLY) {
            checkedItem = 1;
        } else if (value == SORT_TYPE_PAPER_NAME) {
            checkedItem = 2;
        }

        builder.setSingleChoiceItems(R.array.entries_sort_by, checkedItem, new SortOnClickListener());
        builder.create().show();
    }

    /**
     * Asks the service to start a task unless it is already downloading; a null service makes the
     * call do nothing.
     */
    final void startTask(final DownloadTask task) {
        if (task == null) {
            Log.w("The task is null");
            return;
        }

        if (task.isDownloading()) {
            ToastUtil.ToastLong(getBaseContext(), R.string.str_start_for_start);
            Log.w("The task is start downloading already!");
            return;
        }
        if (mIBinderService != null) {
            mIBinderService.startTask(task);
        }
    }

    /**
     * Asks the service to stop a task; a task that is already stopped gets a toast instead.
     */
    final void stopTask(final DownloadTask task) {
        if (task == null) {
            Log.w("The task is null");
            return;
        }

        if (task.isStop()) {
            ToastUtil.ToastShort(ViewLocalPaperActivity.this, R.string.str_stop_for_stop);
            Log.w("the task is stop already!");
        } else if (mIBinderService != null) {
            mIBinderService.stopTask(task);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The launch intent is read on every onStart, so a "key_new_paper_update" flag triggers a
        // refresh each time the activity becomes visible again.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.getBoolean("key_new_paper_update")) {
                refresh();
            }
        }
        // updateBadge runs before any user action, and it also creates mPaperShelfManager, which
        // the paper operations need.
        updateBadge();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSdEject() {
        // Detaching the adapter empties the list while storage is gone.
        mListView.setAdapter(null);
    }

    @Override
    public void onSdConnect() {
        // A new adapter is built as in initComponent, so the list reloads from storage.
        mListView.setAdapter(new TaskListAdapter(this.getBaseContext(), null, this, this));
    }

    @Override
    public void updateBadge() {
        // Created lazily; the paper operations log and return while this is still null.
        if (mPaperShelfManager == null) {
            mPaperShelfManager = new PaperShelfManager(this);
        }

        // The unread count comes from the shelf on each call and is pushed to the parent's
        // local-paper badge.
        int count = mPaperShelfManager.statisticsUnreadPaper();
        MainActivity mainActivity = (MainActivity) this.getParent();
        // The 1 selects which badge slot of the parent receives the unread count. A bare launch
        // has no parent and so no badge.
        if (mainActivity != null) {
            mainActivity.notifyUnread(MainActivity.TYPE_LOCAL_PAPER, count);
        }
    }
}
