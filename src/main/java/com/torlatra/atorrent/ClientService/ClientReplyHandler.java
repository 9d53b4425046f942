/*
 * Turns the service's reply messages into calls on an AddDownloadClient's two listeners. A what of
 * 1 carries a DownloadInfo parcel and an outcome code in arg2. A what of 3 carries a download id
 * in arg1, a scaled progress in arg2 and the download rate in the data bundle. Messages with any
 * other what are dropped.
 */
package com.torlatra.atorrent.ClientService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torlatra.bitTorrent.DownloadInfo;

class ClientReplyHandler extends Handler{
    final AddDownloadClient owner;
    ClientReplyHandler(AddDownloadClient owner) {this.owner = owner;}

    @Override
    public void handleMessage(Message msg) {
        int id = msg.arg1;
        switch (msg.what) {
            case 1: {
                Bundle b = msg.getData();
                // The bundle is unparceled here, so it needs the app's class loader to rebuild the
                // DownloadInfo object.
                b.setClassLoader(owner.getClass().getClassLoader());
                DownloadInfo d = b.getParcelable("downloadInfo");
                // An arg2 of 0 offers a new download and 2 an existing one. Any other value,
                // including 1, is passed as is to onAddFailed.
                if (msg.arg2 == 0)
                    owner.downloadListener.onDownloadOffered(d);
                else if (msg.arg2 == 2)
                    owner.downloadListener.onDownloadExists(d);
                else
                    owner.downloadListener.onAddFailed(msg.arg2);
                break;
            }
            case 3: {
                // A mismatched id is only logged, and the update is still passed on to the
                // listener.
                if (owner.listener.getDownloadId() != id)
                    Log.w("client", "wrong id: " + id + "; "+owner.listener.getDownloadId()+" expected");
                int scaledProgress = msg.arg2;
                // A default-scale value reports completion instead of setting a ratio.
                if (RateScale.isDefaultScale(scaledProgress)) {
                    owner.listener.onComplete();
                } else
                    owner.listener.onProgress(RateScale.toRatio(scaledProgress), msg.getData().getLong("download_rate"));
                break;
            }
        }
    }
}
