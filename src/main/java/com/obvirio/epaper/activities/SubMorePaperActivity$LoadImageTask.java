package com.obvirio.epaper.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an item image only from the cache file "onlinepaper_<itemId>" in the cache directory,
 * never from the network. A missing file yields null.
 */
class SubMorePaperActivity$LoadImageTask
        extends AsyncTask<String, Integer, Bitmap> {
    String itemId = null;

    String url = null;

    boolean hasCache = false;
    final SubMorePaperActivity activity;

    public SubMorePaperActivity$LoadImageTask(SubMorePaperActivity paramMorePaperCategoryActivity, String paramString) {
        this.activity = paramMorePaperCategoryActivity;
        this.itemId = paramString;
    }

    protected Bitmap doInBackground(String... paramVarArgs) {
        FileInputStream localFileInputStream = null;
        this.url = paramVarArgs[0];
        Bitmap localBitmap = null;
        boolean bool = FileUtil.isExist(this.activity.getCacheDir().getAbsolutePath()
                + File.separator + "onlinepaper_" + this.itemId);
        if (!bool) {
            return localBitmap;
        }

        // Set before decoding, so it stays true even when decoding fails.
        this.hasCache = true;
        try {
            localFileInputStream = new FileInputStream(this.activity.getCacheDir().getAbsolutePath()
                    + File.separator
                    + "onlinepaper_" + this.itemId);
            // decodeStream returns null for data it cannot decode. Nothing is rendered in that
            // case.
            localBitmap = BitmapFactory.decodeStream(localFileInputStream);
        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (OutOfMemoryError localOutOfMemoryError) {
            System.gc();
            localOutOfMemoryError.printStackTrace();
            Log.e("-----" + localOutOfMemoryError);
        } finally {
            if (localFileInputStream != null) {
                try {
                    localFileInputStream.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
        }
        return localBitmap;
    }


    /**
     * A null bitmap leaves the list unchanged.
     */
    protected void onPostExecute(Bitmap bitmap) {

        if (bitmap != null) {
            this.activity.renderImageView(this.itemId, bitmap);

        }
    }

}
