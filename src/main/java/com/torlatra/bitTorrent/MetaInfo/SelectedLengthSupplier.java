package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.atorrent.utils.Supplier;

class SelectedLengthSupplier implements Supplier {

	final TorrentMetaInfo owner;

	SelectedLengthSupplier(TorrentMetaInfo owner) {
		super();
		this.owner = owner;
	}

	@Override
	public Object get() {
		return this.computeSelectedLength();
	}

	// Sums the lengths of the selected files; fails when a started torrent has none selected
	public Long computeSelectedLength() {
		long result = 0;
		if (this.owner.isStarted()) {
			for (int i = 0; i < this.owner.files.length; ++i)
				if (owner.getFile(i).isSelected())
					result += owner.getFile(i).getLength();
			if (result == 0)
				throw sneakyThrow(new Exception());
		}
		return result;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
