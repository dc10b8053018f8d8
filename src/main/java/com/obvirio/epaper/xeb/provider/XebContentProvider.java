/*
 * Serves files from the app's cache/xeb directory through content URIs whose path is the file's
 * absolute path. Only openFile does any work: it resolves the path, checks it against the
 * canonical xeb root and returns a read-only descriptor. The query, insert, update, delete and
 * getType methods do nothing.
 */
package com.obvirio.epaper.xeb.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands the reader's cached blocks (images of article pages, index pictures) to the WebView and
 * the image loaders: content://com.obvirio.epaper.docool.cssn.htmlfileprovider + absolute path.
 */
public class XebContentProvider extends ContentProvider {

	public static final String BASE_URI = "content://com.obvirio.epaper.docool.cssn.htmlfileprovider";
	public static final int BASE_URI_LEN = BASE_URI.length();

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Opens the file at the uri's path read-only; only files under the reader's cache directory.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		// Both paths are canonicalized, so .. segments and symbolic links are resolved before the
		// prefix test. For example, /cache/xeb/../x resolves to /cache/x and is refused.
		try {
			// The trailing separator means a sibling such as cache/xeb2 fails the prefix test, and
			// so does the xeb directory itself.
			String root = new File(getContext().getCacheDir(), "xeb").getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(root)) {
				throw new FileNotFoundException(uri.toString());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		// The mode argument is never consulted.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
