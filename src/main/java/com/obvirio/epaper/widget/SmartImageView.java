package com.obvirio.epaper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvirio.epaper.util.concurrent.ExecutorDelegate;

/**
 * This class extends the built-in ImageView and automatically loads web images.
 *
 */
public class SmartImageView extends ImageView {
	private SmartImageTask currentTask;

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context)
	 */
	public SmartImageView(Context context) {
		super(context);
	}

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet,
	 *      int)
	 */
	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Cancel all tasks that are currently downloading images, regardless of
	 * which SmartImageView initiated the task.
	 */
	public static void cancelAllTasks() {
		// Shuts down the shared executor, which affects the tasks of every SmartImageView and not
		// only this one.
		ExecutorDelegate.getInstance().shutdownNow();
	}
	
	/**
	 * Cancel any task associated with this view, so that it will not set its
	 * associated bitmap when it finishes.
	 */
	public void cancelTask() {
		if(currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
	}	

	/**
	 * Convenience method to set an image in a non-blocking way. Equivalent of
	 * calling setImage(image, -1, -1).
	 *
	 * @param image the SmartImage used to load the intended bitmap into this
	 *        view
	 */
	public void setImage(SmartImage image) {
		// -1 for both leaves the current image unchanged when loading fails.
		setImage(image, -1, -1);
	}

	/**
	 * Convenience method to set an image in a non-blocking way. Equivalent of
	 * calling setImage(image, defaultResource, defaultResource)
	 *
	 * @param image the SmartImage used to load the intended bitmap into this
	 *        view
	 * @param defaultResource used as the final image if the task fails
	 * @see #setImage(SmartImage, Integer, Integer)
	 */
	public void setImage(SmartImage image, Integer defaultResource) {
		setImage(image, defaultResource, defaultResource);
	}

	/**
	 * Set the SmartImage for this view. Any task already running for this
	 * view is cancelled. The "loading" image is shown while the image loads.
	 * If no bitmap could be loaded, the "failed" image is shown, or the
	 * "loading" image when no "failed" image is given.
	 *
	 * @param image image
	 * @param loadingResource loading, or -1 for none
	 * @param failedResource failed, or -1 for none
	 */
	public void setImage(SmartImage image, Integer loadingResource, Integer failedResource) {
		// Cancels the previous task first so a slower, older load cannot overwrite the image
		// requested now.
		if(currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		
		currentTask = new SmartImageTask(getContext(), image);
		currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
			@Override
			public void onComplete(Bitmap bitmap) {
				if(bitmap != null) {
					setImageBitmap(bitmap);
				} else if(failedResource != -1) {
					setImageResource(failedResource);
				} else if(loadingResource != -1) {
					setImageResource(loadingResource);
				}
			}
		});
		
		if(loadingResource != -1) {
			setImageResource(loadingResource);
		}
		// Loads off the calling thread through the shared executor, so this method returns
		// immediately.
		ExecutorDelegate.getInstance().execute(currentTask);
	}

	/**
	 * Convenience method to set an image in a non-blocking way. Equivalent of
	 * calling setImage(image, defaultResource, defaultResource)
	 *
	 * @param image the SmartImage used to load the intended bitmap into this
	 *        view
	 * @param defaultResource used as the final image if the task fails
	 * @see #setImage(SmartImage, Drawable, Drawable)
	 */
	public void setImage(SmartImage image, Drawable defaultResource) {
		// One drawable serves as both the loading and the failed image.
		setImage(image, defaultResource, defaultResource);
	}

	/**
	 * Set the SmartImage for this view. Any task already running for this
	 * view is cancelled. The "loading" image is shown while the image loads.
	 * If no bitmap could be loaded, the "failed" image is shown, or the
	 * "loading" image when no "failed" image is given.
	 *
	 * @param image image
	 * @param loadingResource loading, or null for none
	 * @param failedResource failed, or null for none
	 */
	public void setImage(SmartImage image, Drawable loadingResource, Drawable failedResource) {
		// Same cancel-then-replace rule as the resource-id overload.
		if(currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		
		currentTask = new SmartImageTask(getContext(), image);
		currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
			@Override
			public void onComplete(Bitmap bitmap) {
				// Same fallback order as the resource-id overload, with null meaning none.
				if(bitmap != null) {
					setImageBitmap(bitmap);
				} else if(failedResource != null) {
					setImageDrawable(failedResource);
				} else if(loadingResource != null) {
					setImageDrawable(loadingResource);
				}
			}
		});
		
		if(loadingResource != null) {
			setImageDrawable(loadingResource);
		}
		ExecutorDelegate.getInstance().execute(currentTask);
	}
	
	/**
	 * Load the image with the given URL and apply it to this view.
	 *
	 * @param url The web URL of an image to load.
	 */
	public void setImageUrl(String url) {
		setImage(new WebImage(url));
	}
	
	/**
	 * Load the image with the given URL and apply it to this view.
	 *
	 * @param url The web URL of an image to load.
	 * @param loadingResource The image to use if the real image could not be
	 *        loaded, or null for none.
	 */
	public void setImageUrl(String url, Drawable loadingResource) {
		// The single drawable is used both while loading and on failure.
		setImage(new WebImage(url), loadingResource);
	}
	
	/**
	 * Load the image with the given URL and apply it to this view.
	 *
	 * @param url The web URL of an image to load.
	 * @param loadingResource The "loading" image, or null for none.
	 * @param failedResource The image to use if the real image could not be
	 *        loaded, or null to fall back to the "loading" image.
	 */
	public void setImageUrl(String url, Drawable loadingResource,Drawable failedResource) {
		setImage(new WebImage(url), loadingResource,failedResource);
	}

	/**
	 * Load the image with the given URL and apply it to this view.
	 *
	 * @param url The web URL of an image to load.
	 * @param loadingResource The resource ID of an image to use if the real
	 *        image could not be loaded, or -1 for none.
	 */
	public void setImageUrl(String url, Integer loadingResource) {
		// The single id is used for both loading and failure, and -1 means none.
		setImage(new WebImage(url), loadingResource);
	}
	
	/**
	 * Each id may be -1. A failed load shows failedResource, or loadingResource when
	 * failedResource is -1.
	 */
	public void setImageUrl(String url, Integer loadingResource,Integer failedResource) {
		setImage(new WebImage(url), loadingResource,failedResource);
	}
}
