/*
 * Resolves storage directories under external storage for downloads, images, shelf covers, xeb
 * files and the video, update and news caches. Each public key maps to a subdirectory of BASE_DIR;
 * initPath builds and creates that directory and records its absolute path in the private
 * "mobilepaper" SharedPreferences under the key. getPath reads the recorded path, recreating the
 * directory if it has gone, and falls back to initPath on first use. initSoftDir prepares all
 * seven directories at once when storage is mounted.
 */
package com.obvirio.epaper.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;

import java.io.File;

public class LocalFileManager {
    public static final String BASE_DIR = "/MobilePaper_CSSN";
    /**
     * These keys are instance fields, so callers read them from a LocalFileManager object; each
     * must match a branch in initPath or no path is ever saved for it.
     */
    public final String PATH_KEY_DOWNLOAD = "key_download";
    public final String PATH_KEY_IMAGE = "key_image";
    public final String PATH_KEY_NEWS_CACHE = "key_news";
    public final String PATH_KEY_SHELF_COVER = "key_cover";
    public final String PATH_KEY_SHELF_XEB = "key_xeb";
    public final String PATH_KEY_UPDATE_CACHE = "key_update";
    public final String PATH_KEY_VIDEO_CACHE = "key_video";
    private final String PATH_DOWNLOAD = "/download";
    private final String PATH_IMAGE = "/image";
    private final String PATH_NEWS_CACHE = "/cache/news";
    private final String PATH_SHELF_COVER = "/shelf/cover";
    private final String PATH_SHELF_XEB = "/shelf/xeb";
    private final String PATH_UPDATE_CACHE = "/cache/update";
    private final String PATH_VIDEO_CACHE = "/cache/video";
    private final String PREFS_NAME = "mobilepaper";
    private Context context;

    public LocalFileManager(Context context) {
        this.context = context;
    }

    private boolean externalStorageAvailable() {
        boolean available;
        String state = Environment.getExternalStorageState();
        // Read-only media also count as available, so this check does not show that writes will
        // succeed.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            available = true;
        } else {
            available = false;
        }
        return available;
    }

    private boolean externalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null when the key was never saved.
     */
    private String getPathFromSharedPref(String key) {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * An empty key does nothing; an unknown key logs and saves nothing, so getPath then returns
     * null.
     */
    private void initPath(String key) {
        if (!TextUtils.isEmpty(key)) {
            String sPath;
            if (key.equals(PATH_KEY_SHELF_COVER)) {
                sPath = PATH_SHELF_COVER;
            } else if (key.equals(PATH_KEY_DOWNLOAD)) {
                sPath = PATH_DOWNLOAD;
            } else if (key.equals(PATH_KEY_IMAGE)) {
                sPath = PATH_IMAGE;
            } else if (key.equals(PATH_KEY_SHELF_XEB)) {
                sPath = PATH_SHELF_XEB;
            } else if (key.equals(PATH_KEY_VIDEO_CACHE)) {
                sPath = PATH_VIDEO_CACHE;
            } else if (key.equals(PATH_KEY_UPDATE_CACHE)) {
                sPath = PATH_UPDATE_CACHE;
            } else if (key.equals(PATH_KEY_NEWS_CACHE)) {
                sPath = PATH_NEWS_CACHE;
            } else {
                Log.e("Unsupport the path key");
                return;
            }
            // For example, key_image yields the external storage root followed by
            // /MobilePaper_CSSN/image.
            File pathFile = new File(Environment.getExternalStorageDirectory() + BASE_DIR + sPath);
            if (!pathFile.exists()) {
                if (pathFile.mkdirs()) {
                    Log.i(">>>>> success to create the file save path (" + key + ") -> " + pathFile.getAbsolutePath());
                    savePathToSharedPref(key, pathFile.getAbsolutePath());
                } else {
                    Log.i(">>>>> failure to create the file save path (" + key + ")  -> " + pathFile.getAbsolutePath());
                }
            }
            // The path is saved even when mkdirs fails, so getPath still returns it and each later
            // getPath call tries mkdirs again.
            savePathToSharedPref(key, pathFile.getAbsolutePath());
        }
    }

    private void savePathToSharedPref(String key, String value) {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes before returning and reports success as a boolean, which is ignored here.
        editor.commit();
    }

    public String getPath(String type) {
        String filePath = getPathFromSharedPref(type);
        if (!TextUtils.isEmpty(filePath)) {
            File pathFile = new File(filePath);
            // A saved path is reused as stored; only a missing directory is recreated, and the
            // mkdirs result is ignored.
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
        } else {
            initPath(type);
            filePath = getPathFromSharedPref(type);
            // Empty here only when the key is empty or unknown, since initPath saves a path for
            // every known key.
            if (TextUtils.isEmpty(filePath)) {
                Log.e("The path can not be create");
            }
        }
        return filePath;
    }

    public void initSoftDir() {
        // The second test is implied by the first, because a writable state is also MEDIA_MOUNTED;
        // the directories are created when storage is mounted read-write or read-only.
        if (externalStorageAvailable() || externalStorageWriteable()) {
            initPath(PATH_KEY_DOWNLOAD);
            initPath(PATH_KEY_IMAGE);
            initPath(PATH_KEY_SHELF_XEB);
            initPath(PATH_KEY_SHELF_COVER);
            initPath(PATH_KEY_VIDEO_CACHE);
            initPath(PATH_KEY_UPDATE_CACHE);
            initPath(PATH_KEY_NEWS_CACHE);
            return;
        }
        Log.e("The external storage is not available or writeable while init the soft dir!");
    }
}
