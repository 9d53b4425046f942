/*
 * Parcel factory that serves as FileInfoStack.CREATOR. createFromParcel delegates to the
 * FileInfoStack Parcel constructor, and newArray returns a null-filled FileInfoStack array of the
 * requested size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class FileInfoStackCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return createStack(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newStackArray(size);
    }

    public DownloadInfo.FileInfoStack createStack(Parcel in) {
        return new DownloadInfo.FileInfoStack(in);
    }

    public DownloadInfo.FileInfoStack[] newStackArray(int size) {
        return new DownloadInfo.FileInfoStack[size];
    }
}
