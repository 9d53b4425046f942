/*
 * Parcel factory that serves as FileInfoPack.CREATOR. createFromParcel delegates to the
 * FileInfoPack Parcel constructor, and newArray returns a null-filled FileInfoPack array of the
 * requested size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class FileInfoPackCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return createPack(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newPackArray(size);
    }

    public DownloadInfo.FileInfoPack createPack(Parcel in) {
        return new DownloadInfo.FileInfoPack(in);
    }

    public DownloadInfo.FileInfoPack[] newPackArray(int size) {
        return new DownloadInfo.FileInfoPack[size];
    }
}
