/*
 * Intercepts link clicks in the reader's WebView and turns the paper's interaction links into
 * actions. Each URL is parsed by XebUtil.parseInteractUrlProtocol and dispatched on its type.
 * Topics and external links need network access, type 10 shows a text block, and type 13 jumps to
 * another block through preCacheBlock and renderBlock. Media types 4 to 8 are written under the
 * parser's cache path and opened in Player. The block-based branches rely on mActivity.mXebParser
 * being set.
 */
package com.obvirio.epaper.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.a.a.a.BlockData;
import com.a.a.a.BlockInfo;
import com.obvirio.epaper.R;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xeb.XebInteractive;
import com.obvirio.epaper.xeb.XebUtil;

class ReaderWebViewClient extends WebViewClient {
	final XebPaperReaderActivity mActivity;

	ReaderWebViewClient(XebPaperReaderActivity activity) {
		mActivity = activity;
	}

	/**
	 * Returning true means the link was handled here, and the WebView does not load it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		XebInteractive interactive = XebUtil.parseInteractUrlProtocol(url);
		// Topic (2) and browser (12) links need the network; without it a toast is shown.
		if (interactive.getType() == 2) { // 打开互动话题
			if (mActivity.mConfigureManager.isNetworkOpen()) { // 判断网络是否开启
				mActivity.viewInteractive(interactive);
			} else {
				ToastUtil.ToastShort(mActivity.getBaseContext(),
						R.string.reader_online_off);
			}
		} else if (interactive.getType() == 12) { // 打开浏览器
			if (mActivity.mConfigureManager.isNetworkOpen()) {
				Uri uri = Uri.parse(interactive.getXref());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(intent);
			} else {
				ToastUtil.ToastShort(mActivity.getBaseContext(),
						R.string.reader_online_off);
			}
		} else if (interactive.getType() == 10) { // 显示文本块
			String blockId = interactive.getAid();
			try {
				// A non-numeric id returns false, which lets the WebView load the URL itself.
				int id = Integer.parseInt(blockId);
				// Any failure in getTextBlock or viewText also lands in the catch and returns
				// false.
				String copyText = mActivity.mXebParser.getTextBlock(id);
				mActivity.viewText(copyText);
			} catch (Exception e) {
				return false;
			}
		} else if (interactive.getType() == 11) {

		} else if (interactive.getType() == 13) { // 跳转到指定block
			String blockId = interactive.getAid();
			try {
				int id = Integer.parseInt(blockId);
				// Bad ids are ignored, and the link is still consumed.
				BlockInfo blockInfo = mActivity.mXebParser.getBlockInfo(id);
				mActivity.preCacheBlock(blockInfo);
				mActivity.renderBlock(blockInfo);
			} catch (Exception e) {
			}
		} else if (interactive.getType() == 5
				|| interactive.getType() == 4
				|| interactive.getType() == 6
				|| interactive.getType() == 7
				|| interactive.getType() == 8) { // 保存媒体数据后用播放器打开
			StringBuilder cachePathBuilder = new StringBuilder();
			// Media links (types 4 to 8) are written to the cache path plus aid, and the player
			// opens them from that file.
			cachePathBuilder.append(mActivity.mXebParser.getCachePath());
			// The aid is appended with no separator, so the cache path must end with one for the
			// file to land inside that directory.
			cachePathBuilder.append(interactive.getAid());
			String path = cachePathBuilder.toString();
			BlockData blockData = null;
			String blockId = interactive.getAid();
			try {
				int id = Integer.parseInt(blockId);
				BlockInfo blockInfo = mActivity.mXebParser.getBlockInfo(id);
				// A lookup failure leaves blockData null, which the check below turns into a false
				// return.
				blockData = mActivity.mXebParser.loadBlockData(blockInfo);
			} catch (Exception e) {
			}

			// Media that cannot be loaded returns false, so the WebView handles the URL.
			if (blockData == null) {
				return false;
			}
			// The file is written before Player starts, so the player opens complete data.
			FileUtil.saveFile(blockData.getData(), path);
			// This activity's own launch intent is retargeted, so its extras go to the player too.
			Intent playIntent = mActivity.getIntent();
			
			playIntent.setData(Uri.parse(path));
			playIntent.putExtra("url", path);
			playIntent.setClass(mActivity,
					Player.class);					
			mActivity.startActivity(playIntent);
		}
		// All other types are consumed.
		return true;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
