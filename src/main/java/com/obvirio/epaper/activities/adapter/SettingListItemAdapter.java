/*
 * Renders a fixed settings menu and carries out a tap on each row. Rows come from two parallel
 * arrays of string ids, where the index is the list position. getView fills title and summary from
 * them, with a formatted version summary for one row. onItemClick switches on the title id rather
 * than the position, so the action stays tied to the row.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.SubAboutActivity;
import com.obvirio.epaper.activities.SubMoreSettingsActivity;
import com.obvirio.epaper.core.VersionChecker;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.register.LoginUtils;

/**
 * adapter which used to render the setting list items
 *
 */
public class SettingListItemAdapter extends BaseAdapter implements OnItemClickListener{
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * TITLE_IDS and SUMMARY_IDS must keep the same length and order; getCount and both lookups
	 * index them by position.
	 */
	private final static int[] TITLE_IDS = {
		R.string.setting_title_login, 
		R.string.setting_title_more_setting, 
		R.string.setting_title_about, 
		R.string.setting_title_version_update
	};
	private final static int[] SUMMARY_IDS = {
		R.string.setting_summary_login, 
		R.string.setting_summary_more_setting,
		R.string.setting_summary_about, 
		R.string.setting_summary_version_update
	};
	private final LocalFileManager mLocalFileManager;
	public SettingListItemAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mLocalFileManager = new LocalFileManager(mContext);
	}
	public int getCount() {
		return TITLE_IDS.length;
	}
	public Object getItem(int position) {
		// Items carry no data beyond their position.
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.setting_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.setting_list_item_title);
		TextView summary = (TextView) convertView.findViewById(R.id.setting_list_item_summary);
		title.setText(TITLE_IDS[position]);
		// The version row's summary is filled from a format string with the current software
		// version; the other rows use their fixed summary.
		if(TITLE_IDS[position] == R.string.setting_title_version_update){
			ConfigureManager cm = new ConfigureManager(mContext);
			String versionStr = mContext.getResources().getString(R.string.setting_summary_version_fmt);
			summary.setText(String.format(versionStr, cm.getSimpleSoftwareVersion()));
		}else{
			summary.setText(SUMMARY_IDS[position]);
		}
		// A row with an empty summary hides that view, so the row shows only its title.
		if(!summary.getText().equals("")){
			summary.setVisibility(View.VISIBLE);
		}else{
			summary.setVisibility(View.GONE);
		}
		return convertView;
		
	}
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = null;
		switch (TITLE_IDS[position]) {
		case R.string.setting_title_more_setting:
			intent = new Intent(mContext, SubMoreSettingsActivity.class);
			
			mContext.startActivity(intent);
			break;
		case R.string.setting_title_version_update:
			// This row runs a version check in place and opens no screen of its own.
			new VersionChecker(mContext).check();
			break;
		case R.string.setting_title_about:
			intent = new Intent(mContext, SubAboutActivity.class);
			
			mContext.startActivity(intent);
			break;
		case R.string.setting_title_login:
			LoginUtils.go2LoginPage(mContext);
			break;
		default:
			break;
		}
		
	}

}
