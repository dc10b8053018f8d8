/*
 * Runs the parser's preLoad for one article off the UI thread, then has the activity validate
 * views 1 and 2. A failing preLoad is only printed; the block is still returned, so both views are
 * refreshed anyway.
 */
package com.obvirio.epaper.activities;

import android.os.AsyncTask;

import com.a.a.a.BlockInfo;

/**
 * Preloads around a shown article in the background, then fills both neighbour pages on the UI
 * thread.
 */
class LazyPreloadTask extends AsyncTask<BlockInfo, Void, BlockInfo> {
	final XebPaperReaderActivity mActivity;

	LazyPreloadTask(XebPaperReaderActivity activity) {
		mActivity = activity;
	}

	@Override
	protected BlockInfo doInBackground(BlockInfo... blockInfo) {
		if (mActivity.mXebParser != null && blockInfo[0] != null) {
			try {
				mActivity.mXebParser.preLoad(blockInfo[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return blockInfo[0];
		}
		// Returns null when the parser is gone, so onPostExecute does nothing.
		return null;
	}

	@Override
	protected void onPostExecute(BlockInfo result) {
		if (result != null) {
			mActivity.validateView(1);
			mActivity.validateView(2);
		}
	}

}
