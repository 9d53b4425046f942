package com.torlatra.atorrent.ClientService;

import com.torlatra.atorrent.utils.Supplier;
import com.torlatra.bitTorrent.RateType;

class SpaceLimitCheck implements Supplier {
    final TorrentService service;
    SpaceLimitCheck(TorrentService service) {this.service = service;}

    @Override
    public Object get() {return this.isSpaceLimited();}

    public Boolean isSpaceLimited() {
        // A limit of zero or less disables the check. The limit is multiplied by 1024, so 100
        // trips above 102400.
        return (service.globalMaxUpload > 0) && (service.torrentManager.getFileBytes(RateType.TOTAL, false) > service.globalMaxUpload * 1024);
    }
}
