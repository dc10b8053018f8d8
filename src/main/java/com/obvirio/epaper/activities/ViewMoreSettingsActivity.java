/*
 * Shows the settings screen as a single list whose SettingListItemAdapter supplies the rows.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.SettingListItemAdapter;

public class ViewMoreSettingsActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_more_settings);
		ListView itemsList = (ListView) findViewById(R.id.settings_item_listview);
		SettingListItemAdapter settingItemsAdapter = new SettingListItemAdapter(this);
		itemsList.setAdapter(settingItemsAdapter);
		// The same adapter is also the click listener, so row behaviour lives there.
		itemsList.setOnItemClickListener(settingItemsAdapter);		
	}
	
}
