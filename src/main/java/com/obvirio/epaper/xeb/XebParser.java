/*
 * A paper is used in order: construct, then init opens the ZIP and reads its index into an ordered
 * list plus a map from id to position. Lookups by id, neighbours and the first cover or contents
 * block all use those two, and loadBlockData reads bytes straight from the open ZIP.
 * saveCacheBlock writes each block once into a directory named after the file and its modification
 * time, then recurses into the images an article refers to; close ends the use.
 */
package com.obvirio.epaper.xeb;

import android.content.Context;
import android.util.DisplayMetrics;

import com.a.a.a.BinaryBlockData;
import com.a.a.a.BlockData;
import com.a.a.a.BlockInfo;
import com.a.a.a.ImageBlockData;
import com.a.a.e.ObjectList;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.html.DefaultHtmlFilter;
import com.obvirio.epaper.html.HtmlFilter;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xeb.provider.XebContentProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a paper file: a ZIP whose entry "index" lists the blocks in reading order, one line
 * "<id> <type>" each, and whose entry named by the decimal id holds a block's bytes. A listed
 * block without data is not available. Blocks are written to a cache directory, from where the
 * WebView (file://) and the html file provider (content://) read them.
 */
public class XebParser {

	private Context mContext;
	private LocalPaperInfo mPaperInfo;
	/**
	 * null before init and after close; loadBlockData then returns null.
	 */
	private ZipFile mZipFile;
	/**
	 * BlockInfo in reading order.
	 */
	private ObjectList mBlocks = new ObjectList();
	/**
	 * Block id to its Integer position in mBlocks.
	 */
	private Map mPositions = new HashMap();
	private String mCachePath;

	/**
	 * Opens nothing; init reads the file.
	 */
	public XebParser(Context context, LocalPaperInfo paperInfo) {
		mContext = context;
		mPaperInfo = paperInfo;
		File file = new File(paperInfo.getFilePath());
		// Example: a file news.xeb with modification time T gets <cacheDir>/xeb/news.xeb_T/, so a
		// replaced file gets a new directory and stale blocks are not reused.
		mCachePath = new File(context.getCacheDir(), "xeb").getAbsolutePath() + "/" + file.getName() + "_"
				+ file.lastModified() + "/";
	}

	public void init() throws IOException {
		// Throws IOException when the file is not a readable ZIP.
		mZipFile = new ZipFile(mPaperInfo.getFilePath());
		ZipEntry index = mZipFile.getEntry("index");
		if (index == null) {
			throw new IOException("no index in " + mPaperInfo.getFilePath());
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(index), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits on runs of whitespace: "12 0" gives id 12 and type 0, blank or one-field
				// lines are skipped, and a non-numeric field throws NumberFormatException out of
				// init.
				String[] parts = line.trim().split("\\s+");
				if (parts.length < 2) {
					continue;
				}
				ZipEntry entry = mZipFile.getEntry(parts[0]);
				BlockInfo blockInfo = new BlockInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
						entry != null && entry.getSize() != 0);
				// The position is taken before add, so it equals the new element's index; a
				// duplicate id keeps the later position.
				mPositions.put(Integer.valueOf(blockInfo.getBlockId()), Integer.valueOf(mBlocks.size));
				mBlocks.add(blockInfo);
			}
		} finally {
			reader.close();
		}
		// The cache directory is created only after the index has been read without error.
		new File(mCachePath).mkdirs();
	}

	public BlockInfo loadCoverBlockInfo() {
		// Type 5 is taken as the cover and type 6 as the table of contents; the first match in
		// reading order wins, and none gives null.
		return firstOfType(5);
	}

	public BlockInfo loadContentTableBlockInfo() {
		return firstOfType(6);
	}

	private BlockInfo firstOfType(int type) {
		for (int i = 0; i < mBlocks.size; i++) {
			BlockInfo blockInfo = (BlockInfo) mBlocks.get(i);
			if (blockInfo.getType() == type) {
				return blockInfo;
			}
		}
		return null;
	}

	/**
	 * null for an id the index does not list.
	 */
	public BlockInfo getBlockInfo(int blockId) {
		Integer position = (Integer) mPositions.get(Integer.valueOf(blockId));
		return position == null ? null : (BlockInfo) mBlocks.get(position.intValue());
	}

	public BlockInfo getNextBlock(BlockInfo blockInfo) {
		return neighbour(blockInfo, 1);
	}

	public BlockInfo getPreviousBlock(BlockInfo blockInfo) {
		return neighbour(blockInfo, -1);
	}

	private BlockInfo neighbour(BlockInfo blockInfo, int step) {
		if (blockInfo == null) {
			return null;
		}
		// Looked up by id, so any BlockInfo with a listed id works, not only the instance held in
		// mBlocks.
		Integer position = (Integer) mPositions.get(Integer.valueOf(blockInfo.getBlockId()));
		return position == null ? null : (BlockInfo) mBlocks.get(position.intValue() + step);
	}

	/**
	 * The block's bytes: ImageBlockData for the cover, BinaryBlockData for any other type; null for
	 * a null or unavailable block or when it can't be read.
	 */
	public BlockData loadBlockData(BlockInfo blockInfo) {
		// A null mZipFile means init has not run or close was called.
		if (blockInfo == null || !blockInfo.isAvailable() || mZipFile == null) {
			return null;
		}
		try {
			// The entry name is the decimal id; block 12 is read from entry "12".
			byte[] data = read(mZipFile.getEntry(String.valueOf(blockInfo.getBlockId())));
			if (blockInfo.getType() == 5) {
				return new ImageBlockData(data);
			}
			return new BinaryBlockData(data);
		} catch (IOException e) {
			Log.w("read block " + blockInfo.getBlockId() + " failed: " + e);
			return null;
		}
	}

	private byte[] read(ZipEntry entry) throws IOException {
		InputStream in = mZipFile.getInputStream(entry);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a block to cachePath + id, once. An article is filtered first (image sources become
	 * provider urls, links become xeb://interact urls), and the images it refers to are cached
	 * too.
	 */
	public void saveCacheBlock(BlockInfo blockInfo) throws IOException {
		if (blockInfo == null || !blockInfo.isAvailable()) {
			return;
		}
		File file = new File(mCachePath + blockInfo.getBlockId());
		// An existing file means the block was cached before, possibly in an earlier run for the
		// same file version, so it is never rewritten.
		if (file.exists()) {
			return;
		}
		BlockData blockData = loadBlockData(blockInfo);
		if (blockData == null) {
			return;
		}
		byte[] data = blockData.getData();
		List resources = null;
		// Type 0 is an article page, and only it is filtered.
		if (blockInfo.getType() == 0) {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			HtmlFilter filter = new DefaultHtmlFilter();
			// The base is the provider's base uri plus the cache path, and the viewport is the
			// screen in dp; 1080x1920 px at density 3 gives 360x640.
			filter.init(new String(data, "UTF-8"), XebContentProvider.BASE_URI + mCachePath,
					(int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
			// the file is on the device, so images are always shown
			data = filter.filter(true).getBytes("UTF-8");
			resources = filter.getResources();
		}
		// written to a temporary file first: the UI thread and the preload task may cache the same
		// block at once
		file.getParentFile().mkdirs();
		// The temp file is made in the same directory so renameTo stays on one file system.
		File tmp = File.createTempFile("block" + file.getName(), ".tmp", file.getParentFile());
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// When renameTo fails, the temp copy is deleted and whatever file is already there stays.
		if (!tmp.renameTo(file)) {
			tmp.delete();
		}
		// Each resource is a block id the filter found in the article. An id the index doesn't
		// list gives null from getBlockInfo, which saveCacheBlock ignores, and ids already cached
		// stop the recursion at once.
		for (int i = 0; resources != null && i < resources.size(); i++) {
			saveCacheBlock(getBlockInfo(((Integer) resources.get(i)).intValue()));
		}
	}

	/**
	 * Absolute directory of the cached blocks; starts and ends with "/".
	 */
	public String getCachePath() {
		return mCachePath;
	}

	/**
	 * Caches the blocks before and after the given one.
	 */
	public void preLoad(BlockInfo blockInfo) throws IOException {
		// Both neighbours go through saveCacheBlock, so blocks that are already cached,
		// unavailable or null are skipped.
		saveCacheBlock(getPreviousBlock(blockInfo));
		saveCacheBlock(getNextBlock(blockInfo));
	}

	/**
	 * The UTF-8 text of a block, or null.
	 */
	public String getTextBlock(int blockId) {
		// An unknown id gives a null BlockInfo, and loadBlockData turns that into null here.
		BlockData blockData = loadBlockData(getBlockInfo(blockId));
		if (blockData == null) {
			return null;
		}
		try {
			return new String(blockData.getData(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		if (mZipFile != null) {
			try {
				mZipFile.close();
			} catch (IOException e) {
				Log.w("close paper file: " + e);
			}
			// Cleared so that later loads return null and do not touch a closed ZIP, and a second
			// close does nothing.
			mZipFile = null;
		}
	}
}
