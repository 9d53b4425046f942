/*
 * Copies one 20-byte hash out of a packed hash array at offset.
 */
package com.torlatra.bitTorrent.MetaInfo;

public class PieceHash {
	private final byte[] hash = new byte[20];

	public PieceHash(byte[] hashes, int offset) {
		for (int i = 0; i < 20; ++i)
			hash[i] = hashes[offset + i];
	}
}
