/*
 * Builds the About screen by inflating its layout by hand, filling three text views and only then
 * installing the view. The version line comes from a format string resource filled with the simple
 * software version and is also logged. The client name comes from ConfigureManager and the UID
 * from PaperSubscribeManager.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperSubscribeManager;

/**
 * 
 * @ClassName: SubAboutActivity
 */
public class SubAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated without a parent, so its views are looked up on aboutView rather
		// than with the activity's findViewById, which would find nothing before setContentView.
		View aboutView = View.inflate(this, R.layout.subscribe_about, null);
		// 客户名称
		TextView clientName = (TextView) aboutView.findViewById(R.id.about_paper_client_id);
		// 版本号
		TextView versionInfo = (TextView) aboutView.findViewById(R.id.about_paper_version_id);
		// 用户uid
		TextView uid = (TextView)aboutView.findViewById(R.id.about_paper_uid_id);
		ConfigureManager configManager = new ConfigureManager(this);
		// The subscribe_version resource is a format pattern; its placeholder receives the simple
		// version string.
		String versionText = String.format(getResources().getString(R.string.subscribe_version), configManager.getSimpleSoftwareVersion());
		Log.v(versionText);
		versionInfo.setText(versionText);
		clientName.setText(configManager.getClientName());
		// The UID is shown with a literal "UID: " prefix that is not taken from resources.
		uid.setText("UID: "+new PaperSubscribeManager(this).getNewUID());
		setContentView(aboutView);
	}
}
