/*
 * Adds no behaviour; BlockData keeps the given array as it is.
 */
package com.a.a.a;

/**
 * Data of every block that is not the cover: content table, articles, images, text and media.
 */
public class BinaryBlockData extends BlockData {

	public BinaryBlockData(byte[] data) {
		super(data);
	}
}
