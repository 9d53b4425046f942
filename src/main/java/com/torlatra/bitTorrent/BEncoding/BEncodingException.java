/*
 * Checked IOException type for malformed or mistyped bencoded data.
 */
package com.torlatra.bitTorrent.BEncoding;

import java.io.IOException;

public class BEncodingException extends IOException {
	public BEncodingException(String detailMessage) {
		super(detailMessage);
	}
}
