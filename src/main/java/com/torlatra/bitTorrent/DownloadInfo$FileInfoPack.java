package com.torlatra.bitTorrent;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file entry of a torrent. A size of -1 means unknown.
 */
public class DownloadInfo$FileInfoPack implements Parcelable {

    private final String path;
    private Uri uri;
    private final long size;
    private boolean selected = true;

    /**
     * Read order (path, size, selected, uri) must mirror writeToParcel.
     */
    public DownloadInfo$FileInfoPack(Parcel in) {
        this.path = in.readString();
        this.size = in.readLong();
        this.selected = in.readInt() != 0;
        this.uri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Leaves uri null. Only the Parcel path fills it.
     */
    public DownloadInfo$FileInfoPack(String path, long size, boolean selected) {
        this.path = path;
        this.size = size;
        this.selected = selected;
    }

    public boolean isSizeUnknown() {
        return size == -1;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The copy keeps path, size and selection but not the uri.
     */
    public DownloadInfo$FileInfoPack(DownloadInfo$FileInfoPack source) {
        this(source.getPath(), source.getSize(), source.isSelected());
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    // Parcelable interface methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeLong(size);
        out.writeInt(selected ? 1 : 0);
        // Writes null when no uri was set. The Parcel constructor reads that back as null.
        out.writeParcelable(uri, 0);
    }

    public static final Parcelable.Creator CREATOR = new FileInfoPackCreator();
}
