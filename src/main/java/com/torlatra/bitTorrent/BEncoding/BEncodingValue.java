/*
 * Holds one decoded bencoding value, a byte string, BigInteger, list or string-keyed map, in a
 * single Object field. The is* methods test which kind is held, and the get* accessors cast to it,
 * turning a wrong-kind cast into BEncodingException so callers meet type mismatches through the
 * same checked exception as parse errors.
 */
package com.torlatra.bitTorrent.BEncoding;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class BEncodingValue {
	private final Object value;

	public BEncodingValue(byte[] bytes) {
		value = bytes;
	}

	public BEncodingValue(BigInteger bigInteger) {
		value = bigInteger;
	}

	public BEncodingValue(List<BEncodingValue> list) {
		value = list;
	}

	public BEncodingValue(Map<String, BEncodingValue> map) {
		value = map;
	}

	/**
	 * Decodes the bytes as UTF-8; sequences that are not valid UTF-8 become replacement characters
	 * rather than errors.
	 */
	public String getString() throws BEncodingException {
		try {
			return new String(getBytes(), "UTF-8");
		} catch (ClassCastException e) {
			throw new BEncodingException(e.toString());
		} catch (UnsupportedEncodingException e) {
			throw new BEncodingException(e.toString());
		}
	}

	public byte[] getBytes() throws BEncodingException {
		try {
			return (byte[]) value;
		} catch (ClassCastException e) {
			throw new BEncodingException(e.toString());
		}
	}

	public BigInteger getBigInteger() throws BEncodingException {
		try {
			return (BigInteger) value;
		} catch (ClassCastException e) {
			throw new BEncodingException(e.toString());
		}
	}

	/**
	 * Narrowing keeps only the low 32 bits, so 4294967301 (2^32 + 5) gives 5; getLong likewise
	 * keeps the low 64 bits.
	 */
	public int getInt() throws BEncodingException {
		return getBigInteger().intValue();
	}

	@SuppressWarnings("unchecked")
	public List<BEncodingValue> getList() throws BEncodingException {
		try {
			// Only the List part of the cast is checked at runtime; the element type is assumed.
			return (List<BEncodingValue>) value;
		} catch (ClassCastException e) {
			throw new BEncodingException(e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, BEncodingValue> getMap() throws BEncodingException {
		try {
			return (Map<String, BEncodingValue>) value;
		} catch (ClassCastException e) {
			throw new BEncodingException(e.toString());
		}
	}

	@Override
	public String toString() {
		String result = "";
		try {
			// A value matching none of the four kinds leaves the result empty.
			if (isBytes()) {
				result = "\"" + getString() + "\"";
			} else if (isInteger()) {
				result = getBigInteger().toString();
			} else if (isList()) {
				result = "[";
				final List<BEncodingValue> arr = getList();
				// Elements and map entries are joined with no separator, in HashMap order for
				// maps, so the text is for reading, not re-encoding.
				for (final BEncodingValue val : arr) {
					result += val.toString();
				}
				result += "]";
			} else if (isMap()) {
				final Map<String, BEncodingValue> map = getMap();
				result = "{";
				for (final String key : map.keySet()) {
					result += key + ": " + map.get(key);
				}
				result += "}";
			}
		} catch (BEncodingException e) {
			result = "InvalidBEncodingException: " + e.getMessage();
			e.printStackTrace();
		}
		return result;
	}

	public long getLong() throws BEncodingException {
		return getBigInteger().longValue();
	}

	public boolean isMap() {
		return value instanceof Map;
	}

	public boolean isList() {
		return value instanceof List;
	}

	public boolean isBytes() {
		return value instanceof byte[];
	}

	public boolean isInteger() {
		return value instanceof BigInteger;
	}
}
