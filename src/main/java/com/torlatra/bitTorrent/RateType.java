package com.torlatra.bitTorrent;

/**
 * Indexes of the rate meters in a MeterGroup. TorrentDownloader feeds the FIRST meter of its
 * download and of its upload group, and the download and total rates are read from that meter;
 * LAST is the number of meters.
 */
public interface RateType {
	int FIRST = 0;
	int DOWNLOAD = FIRST;
	int TOTAL = FIRST;
	int LAST = 1;
}
