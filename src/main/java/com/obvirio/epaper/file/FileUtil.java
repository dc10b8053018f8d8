/*
 * Static helpers for files on disk: existence, delete, copy, save bytes and media-scanner notice.
 * isExist, deleteFile and saveFile treat a null path as false or as nothing to do. copyFileTo and
 * saveFile log I/O failures instead of throwing them.
 */
package com.obvirio.epaper.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvirio.epaper.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static boolean isExist(String path) {
		if (path == null) {
			return false;
		}
		return new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// False both when the file is missing and when the delete itself fails.
		return file.exists() && file.delete();
	}

	public static boolean copyFileTo(String src, String dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File destFile = new File(dest);
			if (destFile.getParentFile() != null) {
				// Parent folders are created first, so copying into a new folder works.
				destFile.getParentFile().mkdirs();
			}
			in = new FileInputStream(src);
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// never returns 0.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// True only after every byte was written; after a failure a partly written dest file
			// can remain.
			return true;
		} catch (IOException e) {
			Log.w("copyFileTo failed: " + e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Asks the media scanner to pick up the new file.
	 */
	public static void fileScan(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	public static void saveFile(byte[] data, String path) {
		if (data == null || path == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			// An existing file is overwritten, not appended to.
			out.write(data);
		} catch (IOException e) {
			Log.w("saveFile failed: " + e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
