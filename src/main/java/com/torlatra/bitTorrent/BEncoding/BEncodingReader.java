/*
 * Parses bencoded bytes from a stream into a tree of BEncodingValue objects by recursive descent.
 * readElement reads one type byte and hands off to the dictionary, list, integer or string reader,
 * and a null result marks an end marker or end of input, which stops the container loops. Every
 * byte passes through readByte, which may copy it into a fixed buffer and, while hashingInfo is
 * set, feeds it to a SHA-1 digest. With awaitingInfo, the first dictionary key "info" turns
 * hashing on for exactly the bytes of its value, so getInfoHash belongs after parse returns.
 */
package com.torlatra.bitTorrent.BEncoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BEncodingReader {
	final BufferedInputStream input;
	/**
	 * Holds a copy of the first buffer.length bytes read; null when bufferSize is 0, and then
	 * nothing is copied.
	 */
	final byte[] buffer;
	private int bufferPos;
	private int bytesRead = 0;
	/**
	 * Counts lists and dictionaries opened; a nonzero count at end of stream is reported as
	 * truncated input.
	 */
	private int openDepth = 0;

	/**
	 * awaitingInfo is cleared once the "info" key is seen; hashingInfo is true only while that
	 * key's value is being read.
	 */
	boolean awaitingInfo, hashingInfo;
	private final MessageDigest digest;
	/**
	 * When set, a string value under ignoredKeys[0] is consumed but not stored in the map.
	 */
	private boolean skipPieces;
	String[] ignoredKeys = { "pieces" };

	public BEncodingReader(InputStream input, boolean awaitingInfo,
			int bufferSize) {
		this(input, awaitingInfo, bufferSize, false);
	}

	public BEncodingReader(InputStream input, boolean awaitingInfo,
			int bufferSize, boolean skipPieces) {
		this.skipPieces = skipPieces;

		this.buffer = bufferSize == 0 ? null : new byte[bufferSize];
		this.input = new BufferedInputStream(input);
		this.awaitingInfo = awaitingInfo;
		this.hashingInfo = false;

		MessageDigest digest = null;
		try {
			// The standard name "SHA" selects SHA-1, a 20-byte hash; if it is unavailable the
			// digest stays null and getInfoHash returns null.
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		this.digest = digest;
	}

	public byte[] getInfoHash() {
		// MessageDigest.digest finishes and resets the hash, so a second call returns the hash of
		// no input rather than the info hash again.
		return digest != null ? digest.digest() : null;
	}

	private int readByte() throws IOException {
		final int b = input.read();
		// Hashing per byte here means every read path that consumes bytes of the info value adds
		// them to the digest in stream order.
		if (hashingInfo)
			digest.update((byte) b);

		if (buffer != null && bufferPos < buffer.length)
			buffer[bufferPos++] = (byte) b;
		bytesRead++;
		return b;
	}

	private BEncodingValue readNext() throws IOException {
		return readElement(false);
	}

	/**
	 * Reads exactly one top-level value and leaves any later bytes in the stream; an empty stream
	 * or a leading 'e' yields null and is rejected.
	 */
	public BEncodingValue parse() throws IOException {
		final BEncodingValue result = readNext();
		if (result != null)
			return result;
		throw new BEncodingException("No data.");
	}

	private BEncodingValue readDictionary() throws IOException {
		final Map<String, BEncodingValue> map = new HashMap<String, BEncodingValue>();
		while (true) {
			final BEncodingValue key = readNext();
			if (key != null) {
				final String keyString = key.getString();
				// The key's own bytes were read before the flag flips, so for "d4:infod...ee" the
				// digest covers only the "d...e" value.
				if (awaitingInfo && keyString.equals("info")) {
					awaitingInfo = false;
					hashingInfo = true;
				}
				// Only the string form is skipped: readElement(true) still parses a list,
				// dictionary or integer, and that result is dropped as well, so the key is absent
				// from the map either way.
				if (skipPieces && keyString.equals(ignoredKeys[0])) {
					this.readElement(true);
				} else {
					final BEncodingValue value = readNext();
					// A key followed directly by 'e' or end of input gives null, which is an
					// error; a repeated key overwrites the earlier value in the HashMap.
					if (value != null)
						map.put(keyString, value);
					else
						throw new BEncodingException("Null value for key "
								+ keyString);
					if (hashingInfo && keyString.equals("info")) {
						hashingInfo = false;
					}
				}
			} else
				break;
		}
		// Keys are decoded as UTF-8 into a HashMap, so their order in the input is not kept.
		return new BEncodingValue(map);
	}

	private BEncodingValue readElement(boolean skipUnknown) throws IOException {
		BEncodingValue result = null;
		// Bencoding strings have no tag byte: any byte other than d, e, i, l or end of stream is
		// taken as the first digit of a string length.
		final int peek = readByte();
		switch (peek) {
		case -1:
			if (openDepth != 0)
				throw new BEncodingException(
						"Unexpected end of stream. Opened structures: "
								+ openDepth);
			break;
		case 'd':
			openDepth++;
			result = readDictionary();
			break;
		// Returning null here is what ends the read loops of the enclosing list or dictionary.
		case 'e':
			break;
		case 'i':
			result = readInteger();
			break;
		case 'l':
			openDepth++;
			result = readList();
			break;
		default:
			if (skipUnknown)
				skipString(peek);
			else
				result = readString(peek);
			break;
		}
		return result;
	}

	/**
	 * Parses the length prefix as readString does, then consumes that many bytes without keeping
	 * them.
	 */
	private void skipString(int start) throws IOException {
		final char[] buf = new char[12];
		buf[0] = (char) start;
		final int readLen = readUntil(buf, ':', 1);
		final String sLength = new String(buf, 0, readLen);
		int len;
		try {
			len = Integer.parseInt(sLength);
			if (len < 0)
				throw new BEncodingException("Invalid string length: "
						+ sLength);
			// read through readByte, so the skipped bytes are hashed and none is left unread
			while (len-- > 0)
				if (readByte() == -1)
					throw new BEncodingException("Unexpected end of stream.");
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new BEncodingException("Unable parse string length: "
					+ sLength);
		}

	}

	private BEncodingValue readList() throws IOException {
		final ArrayList<BEncodingValue> list = new ArrayList<BEncodingValue>();
		while (true) {
			final BEncodingValue next = readNext();
			if (next != null)
				list.add(next);
			else
				break;
		}
		return new BEncodingValue(list);
	}

	private BEncodingValue readString(int peek) throws IOException {
		// The length prefix may hold at most 12 characters including peek; "4:spam" gives sLength
		// "4" and then reads the four bytes of "spam".
		final char[] buf = new char[12];
		buf[0] = (char) peek;

		final int readLen = readUntil(buf, ':', 1);

		final String sLength = new String(buf, 0, readLen);
		int len;
		try {
			// A non-numeric prefix such as "x:" raises NumberFormatException and is rewrapped
			// below; a negative length is rejected before any byte is read.
			len = Integer.parseInt(sLength);
			if (len < 0)
				throw new BEncodingException("Invalid string length: "
						+ sLength);

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (len-- > 0) {
				final int val = readByte();
				if (val != -1)
					out.write(val);
				else
					throw new BEncodingException("Unexpected end of stream.");
			}
			return new BEncodingValue(out.toByteArray());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new BEncodingException("Unable parse string length: "
					+ sLength);
		}
	}

	/**
	 * Stores bytes from index start up to, not including, the delimiter, which is consumed, and
	 * returns the index after the last stored character; end of stream or overflowing result
	 * throws.
	 */
	private int readUntil(char[] result, char delimeter, int start)
			throws IOException {
		int int_ch;
		while (true) {
			int_ch = readByte();

			if (int_ch == -1)
				throw new BEncodingException("Unexpected end of stream.");

			if (int_ch == delimeter)
				break;

			if (start >= result.length)
				throw new BEncodingException("String is too long: "
						+ new String(result));

			result[start++] = (char) int_ch;
		}
		return start;
	}

	private BEncodingValue readInteger() throws IOException {
		final BigInteger result = readNumber('e');
		return new BEncodingValue(result);
	}

	/**
	 * Runs after readElement has consumed the 'i'; "i-42e" reads "-42" up to 'e' and yields -42,
	 * at most 256 characters fit, and an empty body as in "ie" fails BigInteger parsing.
	 */
	private BigInteger readNumber(char delimeter) throws IOException {
		final char[] number = new char[256];
		final int length = readUntil(number, delimeter, 0);
		final String sNumber = new String(number, 0, length);
		try {
			return new BigInteger(sNumber);
		} catch (NumberFormatException e) {
			throw new BEncodingException("Invalid number format: " + sNumber);
		}
	}
}
