/*
 * Represents a torrent from either a .torrent stream or a magnet link. From a stream it parses the
 * root dictionary, copies its optional text fields, builds a TorrentMetaInfo from the "info"
 * value, attaches the SHA-1 hash the reader computed over the raw info bytes and marks it started.
 * From a magnet link it keeps the link and builds a TorrentMetaInfo from the link's info hash
 * alone. Equality and hash code both rest on the info hash.
 */
package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BEncodingReader;
import com.torlatra.bitTorrent.BEncoding.BEncodingValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class TorrentSource {
	private String announceUrl, comment, createdBy, encoding;
	private Date creationDate;
	private TorrentMetaInfo info;
	MagnetLink magnetLink;

	public byte[] getInfoHash() {
		return info.getInfoHash();
	}

	@Override
	public boolean equals(Object other) {
		TorrentSource source = other instanceof TorrentSource ? (TorrentSource) other : null;
		// Equal only when both info hashes are non-null with equal contents; a source with a null
		// hash equals nothing, not even itself.
		return source != null
				&& source.getInfoHash() != null
				&& getInfoHash() != null ? Arrays.equals(getInfoHash(),
				source.getInfoHash()) : false;

	}

	@Override
	public int hashCode() {
		// Arrays.hashCode of a null array is 0, which stays consistent with equals.
		return Arrays.hashCode(getInfoHash());
	}

	private void parseMetaInfo(Map<String, BEncodingValue> dic)
			throws BEncodingException {
		announceUrl = dic.containsKey("announce") ? dic.get("announce")
				.getString() : null;
		// The value is in seconds and is scaled to milliseconds for Date, so 60 becomes 60000.
		creationDate = dic.containsKey("creation date") ? new Date(dic.get(
				"creation date").getBigInteger().longValue() * 1000L) : null;
		comment = dic.containsKey("comment") ? dic.get("comment").getString()
				: null;
		createdBy = dic.containsKey("created by") ? dic.get("created by")
				.getString() : null;
		encoding = dic.containsKey("encoding") ? dic.get("encoding")
				.getString() : null;
		// A missing "info" key passes null, which load rejects with "No dictionary in root".
		info = new TorrentMetaInfo(dic.get("info"));
	}

	public TorrentSource(String path, InputStream stream) throws IOException {

		if (stream != null) {
			final BEncodingReader reader = new BEncodingReader(stream, true, 0);
			final Map<String, BEncodingValue> dic = reader.parse().getMap();
			if (dic == null)
				throw new BEncodingException("No dictionary in root");
			parseMetaInfo(dic);
			// Read after the whole root is parsed, so the digest is complete; getInfoHash resets
			// it, making this its one call.
			info.infoHash = reader.getInfoHash();
			info.started = true;
		} else if (MagnetLink.isMagnetLink(path)) {
			magnetLink = new MagnetLink(path);
			info = new TorrentMetaInfo(magnetLink.getInfoHash());
		}
	}

	public boolean isMagnet() {
		return magnetLink != null;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		if (this.isMagnet()) {
			return magnetLink.getDisplayName();
		} else
			return info.toString();
	}

	public TorrentMetaInfo getInfo() {
		return info;
	}

	public MagnetLink getMagnetLink() {
		return magnetLink;
	}

}
