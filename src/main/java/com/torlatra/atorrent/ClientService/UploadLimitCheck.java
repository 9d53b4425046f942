package com.torlatra.atorrent.ClientService;

import com.torlatra.atorrent.utils.Supplier;
import com.torlatra.bitTorrent.RateType;

class UploadLimitCheck implements Supplier {
    final TorrentService service;
    UploadLimitCheck(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.isOverUploadLimit();}

    public Boolean isOverUploadLimit() {
        // A limit of zero or less disables the check. The limit is multiplied by 1024, so 100
        // trips above 102400.
        return (service.globalMaxUpload > 0) && (service.torrentManager.getRate(RateType.TOTAL, false) > service.globalMaxUpload * 1024);
    }
}
