/*
 * Plays the media url passed under "url" in a full-screen, landscape VideoView with a
 * MediaController. A cancellable progress dialog stays up until the media is prepared, and the
 * activity closes itself when playback completes.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;

public class Player extends Activity {
	VideoView mVideoView;
	ProgressDialog dialog;

	private String videoPath;
	private MediaController mMediaController;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.inner_video);
		Bundle bundle = getIntent().getExtras();
		// The activity needs intent extras; if getExtras returns null, this line throws.
		this.videoPath = bundle.getString("url");

		Log.e("player video path = " + this.videoPath);

		this.mVideoView = (VideoView) findViewById(R.id.inner_video);
		// A null or empty url stops setup here, leaving an empty screen with no dialog and no
		// playback.
		if ((this.videoPath == null) || (this.videoPath.length() <= 0))
			return;

		// The last two arguments make the dialog indeterminate and cancellable, so the user can
		// dismiss it with back before the media is prepared.
		dialog = ProgressDialog.show(this, getResources().getString(
				R.string.info_load_video), getResources().getString(
				R.string.info_load_wait), true, true);
		this.mMediaController = new MediaController(this);
		this.mVideoView.setVideoPath(this.videoPath);
		this.mVideoView.setMediaController(this.mMediaController);
		this.mVideoView.requestFocus();
		this.mVideoView.start();

		this.mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						// Removes the loading dialog once the player has prepared the media.
						Player.this.dialog.dismiss();
					}
				});
		this.mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						Player.this.finish();
					}
				});
	}
}
