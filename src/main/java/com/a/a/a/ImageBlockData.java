/*
 * Adds no behaviour; the cover's bytes are kept by BlockData as given.
 */
package com.a.a.a;

/**
 * Data of the cover block (type 5): an encoded image.
 */
public class ImageBlockData extends BlockData {

	public ImageBlockData(byte[] data) {
		super(data);
	}
}
