/*
 * Builds the reader's XebParser on a worker thread and shares it through mActivity.mXebParser, the
 * field that later tasks and link handlers read. The constructor shows a progress dialog.
 * doInBackground initialises the parser and precaches the cover and content table only when the
 * activity lacks mCoverBitmap or mTotalNavList. It then returns the block for the saved position,
 * or the cover block. onPostExecute renders that result, sets up the radio buttons and closes the
 * dialog; onCancelled closes the parser instead.
 */
package com.obvirio.epaper.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.a.a.a.BlockInfo;
import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xeb.XebParser;

/**
 * Opens the paper file in the background, caches the cover and the content table, then picks the
 * first block: the last read position or the cover.
 */
class InitXebReaderTask extends AsyncTask<Void, Void, BlockInfo> {
	final XebPaperReaderActivity mActivity;
	/**
	 * Kept so onPostExecute can dismiss the dialog that the constructor showed.
	 */
	ProgressDialog pDialog;
	private Context mContext;

	public InitXebReaderTask(XebPaperReaderActivity activity, Context context) {
		mActivity = activity;
		mContext = context;
		// The dialog is shown from the constructor, so the task must be created on the UI thread.
		// Cancelling hides the dialog, but the task keeps running.
		pDialog = new ProgressDialog(mContext);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		pDialog.setCancelable(true);
		pDialog.setMessage(activity.getResources().getString(R.string.msg_loading_wait));
		pDialog.show();
	}

	@Override
	protected BlockInfo doInBackground(Void... params) {
		// The field is set before init runs, so onCancelled finds a parser to close even if init
		// threw.
		mActivity.mXebParser = new XebParser(mContext, mActivity.mPaperInfo);
		try {
			mActivity.mXebParser.init();
		} catch (Exception e) {
			// An unreadable file loads nothing: onPostExecute finds no content table and closes
			// the reader with its error.
			Log.w("unexption init the xeb parser");
			e.printStackTrace();
			return null;
		}
		// A cover bitmap the activity already holds makes this cache step unnecessary.
		if (mActivity.mCoverBitmap == null) {
			
			BlockInfo coverBlockInfo = mActivity.mXebParser.loadCoverBlockInfo();
			mActivity.preCacheBlock(coverBlockInfo);
		}
		if (mActivity.mTotalNavList == null) {
			BlockInfo contentTBlockInfo = mActivity.mXebParser
					.loadContentTableBlockInfo();
			mActivity.preCacheBlock(contentTBlockInfo);
		}

		BlockInfo blockInfo;
		int lastReadPos = mActivity.mPaperInfo.getLastReadPosition();
		// A position of 0 or less means none was saved, so reading starts at the cover.
		if (lastReadPos > 0) {
			// The saved position is looked up as a block id, and that block is cached before
			// rendering.
			blockInfo = mActivity.mXebParser.getBlockInfo(lastReadPos);
			mActivity.preCacheBlock(blockInfo);
		} else {
			blockInfo = mActivity.mXebParser.loadCoverBlockInfo();
		}
		return blockInfo;
	}

	@Override
	protected void onPostExecute(BlockInfo result) {
		// result is null when init failed, and it is passed to renderBlock as is.
		mActivity.renderBlock(result);
		// Runs after rendering, and it may close the reader when no content table was parsed.
		mActivity.initRadioButton();
		if (pDialog != null) {
			// The dialog is dismissed on every path, including after a failed init.
			pDialog.dismiss();
		}
	}

	@Override
	protected void onCancelled(BlockInfo result) {
		// The reader was closed while loading (see its onDestroy): nothing is rendered, and the
		// parser opened here is closed.
		if (mActivity.mXebParser != null) {
			mActivity.mXebParser.close();
		}
	}

}
