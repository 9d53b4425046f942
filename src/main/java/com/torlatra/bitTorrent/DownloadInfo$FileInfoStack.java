package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlatra.bitTorrent.MetaInfo.TorrentFileInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentMetaInfo;

/**
 * Fixed-size array of file entries. getPack has no bounds check and throws
 * ArrayIndexOutOfBoundsException for bad indexes.
 */
public class DownloadInfo$FileInfoStack implements Parcelable {
    private final DownloadInfo$FileInfoPack[] packs;

    public DownloadInfo$FileInfoPack getPack(int index) {
        return packs[index];
    }

    public DownloadInfo$FileInfoStack(Parcel in) {
        // Each element is cast to a pack, so any other Parcelable in the array throws
        // ClassCastException.
        Parcelable[] files = in.readParcelableArray(DownloadInfo$FileInfoPack.class.getClassLoader());
        this.packs = new DownloadInfo$FileInfoPack[files.length];

        int i = 0;
        for (Parcelable packInfo : files) {
            packs[i++] = (DownloadInfo$FileInfoPack) packInfo;
        }
    }

    public DownloadInfo$FileInfoStack(TorrentMetaInfo source) {
        this.packs = new DownloadInfo$FileInfoPack[source.getFileCount()];
        for (int i = 0; i < packs.length; i++) {
            TorrentFileInfo file = source.getFile(i);
            this.packs[i] = new DownloadInfo$FileInfoPack(file.getDisplayPath(), file.getLength(), file.isSelected());
        }
    }

    /**
     * Slots start null. Every slot must be filled with setPack before getSelectedSize or
     * countSelected, which dereference each entry.
     */
    public DownloadInfo$FileInfoStack(int length) {
        this.packs = new DownloadInfo$FileInfoPack[length];
    }

    public void setPack(int index, DownloadInfo$FileInfoPack pack) {
        packs[index] = pack;
    }

    /**
     * Sums only selected entries. An empty array gives 0.
     */
    public long getSelectedSize() {
        long sum = 0;
        for (DownloadInfo$FileInfoPack pack : packs) {
            if (pack.isSelected()) {
                sum += pack.getSize();
            }
        }

        return sum;
    }

    public int countSelected() {
        int count = 0;
        for (DownloadInfo$FileInfoPack pack : packs) {
            if (pack.isSelected()) {
                count++;
            }
        }

        return count;
    }

    public int getPackCount() {
        return packs.length;
    }

    // Parcelable interface methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelableArray(packs, flags);
    }

    public static final Parcelable.Creator CREATOR = new FileInfoStackCreator();
}
