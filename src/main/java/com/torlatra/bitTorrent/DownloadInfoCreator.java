/*
 * Parcel factory that serves as DownloadInfo.CREATOR. createFromParcel delegates to the
 * DownloadInfo Parcel constructor, and newArray returns a null-filled DownloadInfo array of the
 * given size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class DownloadInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return createDownloadInfo(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newDownloadInfoArray(size);
    }

    public DownloadInfo createDownloadInfo(Parcel in) {
        return new DownloadInfo(in);
    }

    public DownloadInfo[] newDownloadInfoArray(int size) {
        return new DownloadInfo[size];
    }
}
