/*
 * Holds the parsed info dictionary of a torrent: files, piece hashes, piece length, total length
 * and private flag, along with the info hash and a per-file selection. It is built either from a
 * decoded info dictionary through load or from a bare info hash, and in the second case files and
 * piece hashes stay null. TorrentSource sets started after a successful parse, and the file and
 * selected counts report 0 until then. selectFiles applies a selection and then reloads
 * lengthCounter, whose supplier sums the selected file lengths.
 */
package com.torlatra.bitTorrent.MetaInfo;

import android.util.Log;

import com.torlatra.atorrent.utils.LazyValue;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BEncodingValue;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;
import com.torlatra.bitTorrent.P2P.FileSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentMetaInfo {

	private String name;
	private int pieceLength;
	private PieceHash[] pieceHashes;
	TorrentFileInfo[] files;
	private long totalLength;
	private boolean isPrivate;
	AtomicReference<Object> cache = new AtomicReference<Object>();

	public TorrentMetaInfo(BEncodingValue root) throws BEncodingException {
		try {
			load(root);
		} catch (BEncodingException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public TorrentMetaInfo(byte[] infoHash) {
		this.infoHash = infoHash;
	}

	public byte[] getInfoHash() {
		return infoHash;

	}

	/**
	 * While false, the selected-length supplier returns 0 and the count queries return 0.
	 */
	public boolean started = false;

	// Total length of the selected files, recomputed on demand
	LazyValue lengthCounter = new LazyValue(new SelectedLengthSupplier(this), 0L);

	public boolean isStarted() {
		return started;
	}

	/**
	 * Set by TorrentSource from the reader's digest after parsing, or given directly to the
	 * info-hash constructor.
	 */
	byte[] infoHash;

	void load(BEncodingValue root) throws BEncodingException {
		if (root == null)
			throw new BEncodingException("No dictionary in root");
		final Map<String, BEncodingValue> map = root.getMap();
		// Without a "files" key the info dictionary itself describes the one file, so name stays
		// null and toString falls back to that file's name.
		if (!map.containsKey("files")) {
			name = null;
			files = new TorrentFileInfo[1];
			files[0] = new TorrentFileInfo(map);
			totalLength = files[0].getLength();
			Log.d("metainfo", "single file: " + files[0].getFullPath()
					+ "; length: " + files[0].getLength());
		} else {
			name = map.get("name").getString();
			final List<BEncodingValue> list = map.get("files").getList();
			files = new TorrentFileInfo[list.size()];
			long length = 0;
			for (int i = 0; i < list.size(); ++i) {
				files[i] = new TorrentFileInfo(list.get(i).getMap());
				Log.d("metainfo", "file no: " + i + " - "
						+ files[i].getFullPath() + "; length: "
						+ files[i].getLength());
				length += files[i].getLength();
			}
			totalLength = length;

			Log.d("metainfo", "total length: " + totalLength);
		}
		if (map.containsKey("pieces")) {
			final byte[] hashes = map.get("pieces").getBytes();
			// Each hash takes 20 bytes and integer division drops any remainder, so 45 bytes give
			// 2 hashes; without "pieces", as when the reader skipped them, pieceHashes is null.
			pieceHashes = new PieceHash[hashes.length / 20];
			for (int i = 0; i < hashes.length / 20; ++i) {
				pieceHashes[i] = new PieceHash(hashes, i * 20);
			}
		} else {
			pieceHashes = null;
		}
		// A missing "piece length" throws NullPointerException; the torrent is private only when
		// "private" is exactly 1.
		pieceLength = map.get("piece length").getInt();
		isPrivate = map.containsKey("private")
				&& map.get("private").getInt() == 1;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public String getName() {
		return name;
	}

	public int getPieceCount() {
		return pieceHashes.length;
	}

	public TorrentFileInfo getFile(int index) {
		return files[index];
	}

	public int getSelectedCount() {
		if (!this.isStarted() || files == null)
			return 0;
		int count = 0;
		for (int i = 0; i < files.length; i++)
			if (files[i].selected)
				count++;
		return count;
	}

	public int getFileCount() {
		if (!this.isStarted() || files == null)
			return 0;
		return files.length;
	}

	@Override
	public String toString() {
		if (name == null)
			return getFile(0).getFileName();
		return name;
	}

	public void selectFiles(final FileInfoStack fileInfoStack) {
		for (int i = 0; i < fileInfoStack.getPackCount(); ++i)
			this.selectFile(fileInfoStack.getPack(i));
		// The supplier behind lengthCounter throws when a started torrent has no selected file.
		lengthCounter.load();
	}

	private void selectFile(FileInfoPack fileInfoPack) {
		// Every file whose display path equals the pack's path is updated; a pack with no matching
		// path changes nothing.
		for (TorrentFileInfo file : files) {
			if (file.getDisplayPath().equals(fileInfoPack.getPath())) {
				file.selected = fileInfoPack.isSelected();
				Log.i("selected",
						file.getDisplayPath() + " is seleted: " + file.selected);
			}
		}
	}

	public FileSelection getFileSelection() {
		// Needs files to be set; index i of the selection matches getFile(i).
		FileSelection result = new FileSelection(this.files.length);
		for (int i = 0; i < this.files.length; i++)
			result.setSelected(i, this.getFile(i).isSelected());
		return result;
	}

	public void refresh() {
		lengthCounter.load();
	}

	public long getSelectedLength() {
		return (Long) lengthCounter.getValue();
	}
}
