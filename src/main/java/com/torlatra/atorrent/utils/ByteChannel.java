/*
 * Contract for writing a byte array, which returns an int, and for reading a byte array back.
 */
package com.torlatra.atorrent.utils;

public interface ByteChannel {
	public int write(byte[] bytes);
	public byte[] read();
}
