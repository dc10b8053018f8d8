/*
 * Immutable description of one index entry: all three fields are set once in the constructor and
 * only read afterwards. Callers use the type code to choose how to handle the block, but nothing
 * here checks the value against the listed codes.
 */
package com.a.a.a;

/**
 * One block of a paper file, as listed in the file's "index" entry: its id, its type (0 article,
 * 1 image, 2 text, 3 media, 5 cover, 6 content table) and whether its data is in the file.
 */
public class BlockInfo {

	private final int blockId;
	private final int type;
	private final boolean available;

	public BlockInfo(int blockId, int type, boolean available) {
		this.blockId = blockId;
		this.type = type;
		this.available = available;
	}

	public int getBlockId() {
		return blockId;
	}

	public int getType() {
		return type;
	}

	/**
	 * False when the index lists the block but the file holds no data for it (e.g. a trial paper).
	 */
	public boolean isAvailable() {
		return available;
	}
}
