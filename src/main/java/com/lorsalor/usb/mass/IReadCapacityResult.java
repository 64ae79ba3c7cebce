/*
 * Capacity of a logical unit, given as its last block address and its block size.
 */
package com.lorsalor.usb.mass;

public interface IReadCapacityResult {
	public long getLastBlock();
	public int getBlockSize();
}
