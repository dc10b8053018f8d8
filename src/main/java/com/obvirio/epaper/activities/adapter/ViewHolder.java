/*
 * Holds the child views of one task or paper row, stored as the row's tag so a reused row skips
 * the findViewById lookups; the paper and task renderers fill it.
 */
package com.obvirio.epaper.activities.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.widget.CustomProgressBar;

class ViewHolder {
	ImageView ivStatusIcon; // 状态图标
	TextView tvPaperTitle; // 报纸标题
	CustomProgressBar cpDownloadProgress; // 下载进度条
	TextView tvFileSize; // 文件大小
	TextView tvDate; // 文件日期
	TextView tvSubTitle1; // 子标题1
	TextView tvSubTitle2; // 子标题二
	CheckBox cbChoose; // 是否选中复选框
	Button btnDownload; // 下载按钮
}
