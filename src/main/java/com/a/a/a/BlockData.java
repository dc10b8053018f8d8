/*
 * Holds one block's byte array by reference; subclasses only tag its kind.
 */
package com.a.a.a;

/**
 * The raw bytes of one block.
 */
public abstract class BlockData {

	/**
	 * getData returns this same array, so a caller that changes it changes the block's data.
	 */
	protected byte[] data;

	protected BlockData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
