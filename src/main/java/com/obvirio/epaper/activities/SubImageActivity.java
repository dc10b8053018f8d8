/*
 * Shows one image, given by URL in the launching intent, and lets the user zoom it with a
 * ZoomControls widget. A worker thread loads the image, falling back to ImageUtil when the string
 * is not a valid URL. On the UI thread the image is then scaled up by zoomScale steps until it is
 * at least 0.6 of the screen width. That size is saved as the floor for zooming out. Zoom in and
 * zoom out each multiply or divide the layout size by zoomScale and switch the opposite button
 * back on. Zooming in is capped below twice the screen size.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.obvirio.epaper.R;
import com.obvirio.epaper.core.cache.BitmapCacheManagerImpl;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ImageUtil;
import com.obvirio.epaper.util.ToastUtil;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @class: SubImageActivity
 */
public class SubImageActivity extends Activity {
	/**
	 * intent所需要的数据key
	 */
	public static final String EXTRA_DATA_KEY = "imageUrl";
	/** 图片显示控件 */
	private ImageView imageView;
	/**
	 * Its zoom-in and zoom-out buttons call moreBig and moreSmall; their enabled states are
	 * switched so the user cannot step past the limits.
	 */
	private ZoomControls zoomControls;
	/** 图片显示参数 */
	private RelativeLayout.LayoutParams imageRp;
	/** 屏幕宽度 */
	private int screenWidth;
	/** 屏幕高度 */
	private int screenHeight;
	/** 图片的drawable对象 */
	private Drawable image;

	/** 缩放比例 */
	private float zoomScale = 1.5f;

	/** 原始图片的高度 */
	private int imageOriHeight;
	/** 原始图片的宽度 */
	private int imageOriWidth;

	// 缩小
	final void moreSmall() {
		// 在进行缩小操作前，先将放大的功能可选
		zoomControls.setIsZoomInEnabled(true);

		// 缩小后的尺寸
		int imgWidth = (int) (imageRp.width / zoomScale);
		int imgHeight = (int) (imageRp.height / zoomScale);

		// 不能小于原始大小
		if (imgWidth < imageOriWidth && imgHeight < imageOriHeight) {
			imageRp.width = imageOriWidth;
			imageRp.height = imageOriHeight;
		} else {
			imageRp.width = imgWidth;
			imageRp.height = imgHeight;
		}

		// 再次判断缩小到不能再小的极限了，如果是，则将zoomcontrols置为不可点击。
		if ((imgWidth < imageOriWidth || imgHeight < imageOriHeight)) {
			zoomControls.setIsZoomOutEnabled(false);
		}
		imageView.setLayoutParams(imageRp);
	}

	// 放大
	final void moreBig() {
		// 在放大之前，将ＺoomControls的缩小功能置为可用
		zoomControls.setIsZoomOutEnabled(true);

		// 图片放大后的尺寸
		int imgWidth = (int) (imageRp.width * zoomScale);
		int imgHeight = (int) (imageRp.height * zoomScale);

		// 在进行放大后，不能超过屏幕的2倍
		if (imgWidth < screenWidth * 2 && imgHeight < screenHeight * 2) {
			imageRp.width = imgWidth;
			imageRp.height = imgHeight;
		}
		// 在进行放大后，判断是不能再大的话屏幕的2倍，如果是，
		// 则将zoomControls的放大功能禁用
		if ((imgWidth * zoomScale) > screenWidth * 2
				|| (imgHeight * zoomScale) > screenHeight * 2) {
			zoomControls.setIsZoomInEnabled(false);
		}
		imageView.setLayoutParams(imageRp);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity_img);

		// Screen size in pixels is read once here and is not updated later, so both zoom limits
		// use these values.
		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Intent i = getIntent();
		final String url = i.getStringExtra(EXTRA_DATA_KEY);		
		// The same LayoutParams object is changed in place by every resize and then set on
		// imageView again.
		imageRp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		);
		// FILL_PARENT has the value -1, the same as RelativeLayout.TRUE, so this turns on centring
		// within the parent.
		imageRp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT,
				LayoutParams.FILL_PARENT);
		// imageRp must exist before setImage, which sizes it and also looks up imageView. The image is
		// fetched off the UI thread, where Android refuses network access.
		new Thread() {
			public void run() {
				setImage(url);
			}
		}.start();
		zoomControls = (ZoomControls) this.findViewById(R.id.zoomcontrols);
		// The image starts at its floor size, so zoom-out starts off; moreBig turns it back on.
		zoomControls.setIsZoomOutEnabled(false);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				moreBig();
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				moreSmall();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared bitmap cache when this screen is destroyed, which may hold the bitmap
		// that ImageUtil loaded.
		BitmapCacheManagerImpl.getInstance(this).clear(this);
	}

	/**
	 * Runs on the worker thread. image stays null if loading fails, and in that case no layout is
	 * done.
	 */
	public void setImage(String url) {
		try {
			imageView = (ImageView) findViewById(R.id.picture_scale_image);
			
			URL imgUrl = new URL(url);
			InputStream is = (InputStream) imgUrl.getContent();
			image = Drawable.createFromStream(is, "src name");
			is.close();
		} catch (MalformedURLException e) {
			Bitmap bitmap = ImageUtil.GetBitmapFromUrl(SubImageActivity.this, url);
			if(bitmap != null) {
				image = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			Log.w("Exc="+e);
			runOnUiThread(new Runnable() {
				public void run() {
					ToastUtil.ToastShort(getBaseContext(), R.string.get_image_failure);
				}
			});
		}
		// 图片加载失败时不再布局
		if (image == null) {
			return;
		}
		// The views are laid out on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// 获取图片的宽,高
				imageRp.width = image.getIntrinsicWidth();
				imageRp.height = image.getIntrinsicHeight();
				// 将图片的剪切大小置为屏幕的0.6
				while (imageRp.width < screenWidth * 0.6) {
					imageRp.width = (int) (imageRp.width * zoomScale);
					imageRp.height = (int) (imageRp.height * zoomScale);
				}
				// 将剪切后的图片尺寸保存，以后缩放时不能小于原始图片的尺寸
				imageOriWidth = imageRp.width;
				imageOriHeight = imageRp.height;
				imageView.setLayoutParams(imageRp);
				imageView.setBackgroundDrawable(image);
			}
		});
	}

}
