/*
 * Reports whether the total download rate is close to the service's global download cap.
 */
package com.torlatra.atorrent.ClientService;

import com.torlatra.atorrent.utils.Supplier;
import com.torlatra.bitTorrent.RateType;

class DownloadLimitCheck implements Supplier {
    final TorrentService service;
    DownloadLimitCheck(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.isNearDownloadLimit();}

    public Boolean isNearDownloadLimit() {
        long threshold = (service.globalMaxDownload - 5);
        // A cap of 0 or less means no limit, so the result is false. With a cap of 100 the
        // threshold is 95 * 1024 = 97280, so a rate of 97281 returns true.
        return (service.globalMaxDownload > 0) && (service.torrentManager.getRate(RateType.TOTAL, true) > threshold * 1024);
    }
}
