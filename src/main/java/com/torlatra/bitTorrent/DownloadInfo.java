/*
 * Holds the UI-side state of one torrent, built from a preferences entry, a parcel, a URI, a
 * running downloader, a cached torrent or a parsed torrent source. Progress comes in through
 * updateProgress and markComplete, which keep bytesDownloaded, downloadRate, eta and
 * lastUpdateTime in step. The format methods turn these values into display text through ByteSize
 * and DurationFormatter. Per-file sizes and selection sit in the nested FileInfoStack of
 * FileInfoPack entries, and once that stack is set its selected size replaces totalBytes as the
 * total. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.torlatra.bitTorrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.atorrent.utils.DurationFormatter;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.MetaInfo.TorrentFileInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentMetaInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;

import java.io.File;
import java.util.Random;

/**
 * Parcelable snapshot of one torrent for the UI. Peers, trackers, peer and seed counts, priority, file
 * progress and the locked and removed flags are not parceled and come back as defaults.
 */
public class DownloadInfo implements Parcelable {
    /**
     * Shared by all instances and drawn from only by the URI-only constructor to make an id.
     */
    private static final Random random = new Random();

    private final int torrentId;

    private final String uri;
    private String destinationFolder;
    private String name;
    private String creationDateText;
    private String comment;
    private String cachedPath;

    boolean seeding = false;

    /**
     * Null until built from torrent metadata or read from a parcel. When set, getTotalSize sums
     * its selected packs instead of using totalBytes.
     */
    private FileInfoStack files = null;

    /**
     * Bytes done per file, indexed like the packs in files. Null means per-file progress is
     * unknown.
     */
    private long[] fileProgress;

    /**
     * Used as the total only while files is null.
     */
    private long totalBytes = 0;
    private long bytesDownloaded = 0;
    private long bytesUploaded = 0;
    private boolean checked = false;

    private long startTime = 0;
    private long timeElapsed = 0;
    /**
     * In milliseconds; markComplete sets it to the time since startTime.
     */
    private long activeDuration = 0;

    private int statusCode;
    private int priority;
    private long recentDownloadBytes = 0;
    private long uploadRate = 0;
    private int state;

    private boolean paused;
    private boolean removed = false;
    private boolean locked = false;
    /**
     * The per-source peer and seed buckets from here down are rebuilt from zero on each setPeers
     * call.
     */
    private int connectedSeedsCount;
    private int seedsCount;
    private int dhtPeers;
    private int lsdPeers;
    private int pexPeers;
    private int trackerPeers;
    private int dhtSeeds;
    private int lsdSeeds;
    private int pexSeeds;
    private int trackerSeeds;
    private Peer[] peers;
    private Tracker[] trackers;

    private int connectedPeersCount;

    private int peersCount;

    private final MagnetLink magnetLink;

    /**
     * Kept at 20 bytes on the parcel path, whether or not a hash is known.
     */
    private byte[] infoHash;
    private final boolean magnet;
    private long downloadRate = 0;
    /**
     * Seconds left as of lastUpdateTime, or -1 when no rate is known.
     */
    private long eta;

    /**
     * Millisecond timestamp of the last eta calculation, which computeRemainingSeconds uses to
     * count the eta down.
     */
    private long lastUpdateTime = 0;

    /**
     * The key must be a decimal int string, or parseInt throws NumberFormatException. Entries
     * restored this way are never treated as magnets.
     */
    public DownloadInfo(SharedPreferences preferences, String key) {
        this.name = null;
        this.magnet = false;
        this.magnetLink = null;

        this.name = PreferenceKeys.getString(preferences, key, "name");
        this.uri = PreferenceKeys.getString(preferences, key, "uri");
        this.destinationFolder = PreferenceKeys.getString(preferences, key, "destinationFolder");
        // Only the name, URI, folder, byte counts and elapsed time are restored. files stays null,
        // so getTotalSize falls back to the restored totalBytes.
        this.bytesDownloaded = PreferenceKeys.getLong(preferences, key, "bytesDownloaded");
        this.totalBytes = PreferenceKeys.getLong(preferences, key, "totalBytes");
        this.timeElapsed = PreferenceKeys.getLong(preferences, key, "timeElapsed");

        this.torrentId = Integer.parseInt(key);
    }

    /**
     * Reads in exactly the order writeToParcel writes. A change to one side must be copied to the
     * other, or every later field is misread.
     */
    public DownloadInfo(Parcel in) {
        this.torrentId = in.readInt();

        this.checked = in.readInt() == 1;

        this.state = in.readInt();
        this.paused = in.readInt() != 0;

        this.uri = in.readString();
        this.name = in.readString();
        this.creationDateText = in.readString();
        this.comment = in.readString();
        this.destinationFolder = in.readString();
        this.cachedPath = in.readString();

        this.magnet = in.readInt() != 0;
        // The magnet link is not parceled; it is rebuilt here from the URI.
        this.magnetLink = magnet ? new MagnetLink(uri) : null;

        this.totalBytes = in.readLong();
        this.bytesDownloaded = in.readLong();
        this.downloadRate = in.readLong();
        this.startTime = in.readLong();
        this.lastUpdateTime = in.readLong();
        this.eta = in.readLong();
        this.activeDuration = in.readLong();
        this.bytesUploaded = in.readLong();
        this.timeElapsed = in.readLong();
        this.seeding = in.readInt() == 0 ? false : true;
        this.statusCode = in.readInt();

        // readByteArray needs the destination length to match the written length, which
        // writeToParcel always makes 20.
        this.infoHash = new byte[20];
        in.readByteArray(infoHash);

        // Comes back null when a null files was written.
        this.files = in.readParcelable(FileInfoStack.class.getClassLoader());
    }

    public DownloadInfo(String uri, int torrentId) {
        this.torrentId = torrentId;

        this.uri = uri;
        // Only the id, URI and magnet state are set here; every other field keeps its default.
        this.magnet = MagnetLink.isMagnetLink(uri);
        this.magnetLink = magnet ? new MagnetLink(uri) : null;
    }

    public DownloadInfo(String uri) {
        // The id is the low 32 bits of the current time XORed with a random long.
        this(uri, (int) (System.currentTimeMillis() ^ random.nextLong()));
    }

    /**
     * Locking only takes effect while paused. Once locked, setPaused is ignored, so the torrent
     * stays paused until unlocked.
     */
    public void setLocked(boolean locked) {
        if (paused) {
            this.locked = locked;
        }
    }

    /**
     * Type is a bit mask (1 tracker, 2 DHT, 4 PEX, 8 LSD). One peer can count in
     * several buckets, so the bucket totals can exceed the peer count.
     */
    private void countPeerFlags(int type, int flags) {
        boolean isSeed = isSeedFlag(flags);
        if ((type & 0x1) > 0) {
            trackerPeers++;
            if (isSeed)
                trackerSeeds++;
        }
        if ((type & 0x2) > 0) {
            dhtPeers++;
            if (isSeed)
                dhtSeeds++;
        }
        if ((type & 0x4) > 0) {
            pexPeers++;
            if (isSeed)
                pexSeeds++;
        }
        if ((type & 0x8) > 0) {
            lsdPeers++;
            if (isSeed)
                lsdSeeds++;
        }
    }

    public boolean isSeedFlag(int flags) {
        return (flags & 0x400) > 0;
    }

    public void setFileProgress(long[] fileProgress) {
        this.fileProgress = fileProgress;
    }

    public Peer[] getPeers() {
        return peers;
    }

    public void setPeers(Peer[] peers) {
        this.peers = peers;

        // Resetting first stops counts from piling up across calls. A null array throws
        // NullPointerException in the loop below.
        resetPeerCounts();

        for (Peer peer : peers) {
            countPeerFlags(peer.type, peer.flags);
        }
    }

    private void resetPeerCounts() {
        dhtPeers = 0;
        lsdPeers = 0;
        pexPeers = 0;
        trackerPeers = 0;

        dhtSeeds = 0;
        lsdSeeds = 0;
        pexSeeds = 0;
        trackerSeeds = 0;
    }

    public Tracker[] getTrackers() {
        return trackers;
    }

    public int getDhtPeers() {
        return dhtPeers;
    }

    public int getLsdPeers() {
        return lsdPeers;
    }

    public int getPexPeers() {
        return pexPeers;
    }

    public int getDhtSeeds() {
        return dhtSeeds;
    }

    public int getLsdSeeds() {
        return lsdSeeds;
    }

    public int getPexSeeds() {
        return pexSeeds;
    }

    public void setTrackers(Tracker[] trackers) {
        this.trackers = trackers;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    // Property setter for peer counts

    public void setPeerCounts(int connectedPeersCount, int peersCount) {
        // A negative count leaves both counts unchanged.
        if (peersCount < 0 || connectedPeersCount < 0) {
            return;
        }

        this.peersCount = peersCount;
        this.connectedPeersCount = connectedPeersCount;
    }

    public int getConnectedPeersCount() {
        return connectedPeersCount;
    }

    public int getPeersCount() {
        return peersCount;
    }

    public void setSeedCounts(int connectedSeedsCount, int seedsCount) {
        // A negative count leaves both counts unchanged.
        if (seedsCount < 0 || connectedSeedsCount < 0) {
            return;
        }
        this.seedsCount = seedsCount;
        this.connectedSeedsCount = connectedSeedsCount;
    }

    public int getSeedsCount() {
        return seedsCount;
    }

    public int getConnectedSeedsCount() {
        return connectedSeedsCount;
    }

    // Property getter for name

    public String getName() {
        return name;
    }

    /**
     * Magnets have no creation date text until metadata is known, so callers get an empty string.
     */
    public String getCreationDateText() {
        return magnet ? "" : creationDateText;
    }

    // Property getter for comment

    public String getComment() {
        return comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIdText() {
        return DeviceUtils.intToHex(torrentId);
    }

    public int getTorrentId() {
        return torrentId;
    }

    /**
     * Shows only the total when the torrent is complete or nothing is downloaded. Otherwise the
     * downloaded amount is scaled to the total's unit index, so both numbers share one unit and
     * the text reads downloaded/total.
     */
    public String getProgressText() {
        ByteSize totalSize = ByteSize.of(getTotalSize(), 3);
        String format = totalSize.format();

        if (!isComplete() && bytesDownloaded != 0) {
            ByteSize fileSize = ByteSize.ofExact(bytesDownloaded, totalSize.getUnitIndex());
            format = fileSize.formatNumber() + "/" + format;
        }

        return format;
    }

    /**
     * Returns an empty string until per-file progress is set, and "Error" when position is past
     * the progress array. Otherwise it uses the same downloaded/total form as getProgressText,
     * with only the total for a finished file.
     */
    public String formatFileProgress(int position) {
        String format;

        if (fileProgress == null) {
            format = "";
        } else if (position >= fileProgress.length) {
            format = "Error";
        } else {
            ByteSize totalSize = ByteSize.of(files.getPack(position).getSize(), 3);
            format = totalSize.format();

            if (!isFileComplete(position)) {
                ByteSize fileSize = ByteSize.ofExact(fileProgress[position], totalSize.getUnitIndex());
                format = fileSize.formatNumber() + "/" + format;
            }
        }

        return format;
    }

    /**
     * The full size of one file, whatever its progress.
     */
    public String formatFileSize(int position) {
        ByteSize totalSize = ByteSize.of(files.getPack(position).getSize(), 3);
        return totalSize.format();
    }

    public boolean isFileComplete(int position) {
        // A file counts as complete only when its progress equals its size exactly. Null progress
        // gives false.
        return fileProgress != null && files.getPack(position).getSize() == fileProgress[position];
    }

    /**
     * Counts the stored eta down by the time since it was set, clamped at zero, so the display
     * keeps ticking between updates. For example, an eta of 100 with 30.4 s elapsed gives
     * round(69.6) = 70. Returns -1 when no eta is known.
     */
    private long computeRemainingSeconds() {
        long remainingSeconds = -1;
        if (eta != -1) {
            long now = System.currentTimeMillis();
            float deltaSeconds = (now - lastUpdateTime) / 1000f;
            remainingSeconds = Math.round(Math.max(0, eta - deltaSeconds));
        }

        return remainingSeconds;
    }

    public int getProgressPercent() {
        // Truncates toward zero, so 999 of 1000 bytes gives 99, not 100.
        return (int) (bytesDownloaded * 100.0 / getTotalSize());
    }

    public String formatDownloadSpeed() {
        long downSpeed = downloadRate;

        // A global limit of 0 means no cap. With a rate of 500000 and a limit of 200000, the text
        // shows 200000.
        if (MainView.getGlobalMaxDownload() != 0 && MainView.getGlobalMaxDownload() < downSpeed) {
            downSpeed = MainView.getGlobalMaxDownload();
        }

        ByteSize downloadSpeed = ByteSize.of(downSpeed, 3);
        return downloadSpeed.format() + "/S";
    }

    public String formatUploadSpeed() {
        // Upload speed is shown without any cap.
        ByteSize uploadSpeed = ByteSize.of(uploadRate, 3);
        return uploadSpeed.format() + "/S";
    }

    public String getUri() {
        return uri;
    }

    // Property toString() override

    @Override
    public String toString() {
        // The display name falls back in this order: magnet display name, then explicit name, then
        // first file path, then the raw URI.
        if(magnet && magnetLink != null){
            return magnetLink.getDisplayName();
        } else if (name == null) {
            if(files != null && files.getPackCount() > 0) {
                return files.getPack(0).getPath();
            } else {
                return uri;
            }
        } else {
            return name;
        }
    }

    // Property getter for total size of torrent

    public long getTotalSize() {
        // Once packs exist, only selected files count, so deselecting a file lowers the total and
        // raises the progress percent.
        return files != null ? files.getSelectedSize() : totalBytes;
    }

    public void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }

    public void updateProgress(float fraction, long rate) {
        // A rate of 0 leaves the old rate, eta and update time as they were. A nonzero rate sets
        // eta to remaining bytes divided by rate, rounded, so 10000000 bytes left at 250000 per
        // second gives 40.
        if (rate != 0) {
            downloadRate = rate;
            lastUpdateTime = System.currentTimeMillis();

            eta = downloadRate == 0 ? -1 : Math.round((getTotalSize() - bytesDownloaded) / (double) downloadRate);
        }

        // The fraction of the total is rounded to bytes and capped at the total, so 0.25 of 1000
        // gives 250 and a fraction above 1 still stops at the total.
        bytesDownloaded = Math.min(getTotalSize(), Math.round(fraction * (double) getTotalSize()));
    }

    public void markComplete() {
        // Forces progress to the full total, which makes isComplete true whenever that total is
        // positive.
        activeDuration = System.currentTimeMillis() - startTime;
        bytesDownloaded = getTotalSize();
    }

    public boolean isComplete() {
        // A zero-byte total never counts as complete, because the downloaded count must be
        // positive.
        return bytesDownloaded == getTotalSize() && bytesDownloaded > 0;
    }

    public void setDestinationFolder(String destination) {
        this.destinationFolder = destination;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public String formatEta(Context context) {
        long seconds = computeRemainingSeconds();
        // An unknown (-1) or zero remaining time returns a fixed symbol instead of a duration.
        if (seconds == -1 || seconds == 0) {
            return "\u221E";
        }

        DurationFormatter timeSpanFormatter = new DurationFormatter(context, computeRemainingSeconds());
        // format(false) gives the full form, such as minutes with seconds below an hour.
        return timeSpanFormatter.format(false);
    }

    public FileInfoStack getFiles() {
        return files;
    }

    // Parcelable interface methods

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here is the wire format the Parcel constructor reads back.
        out.writeInt(torrentId);

        out.writeInt(checked ? 1 : 0);
        out.writeInt(state);
        out.writeInt(paused ? 1 : 0);

        out.writeString(uri);
        out.writeString(name);
        out.writeString(creationDateText);
        out.writeString(comment);
        out.writeString(destinationFolder);
        out.writeString(cachedPath);

        out.writeInt(magnet ? 1 : 0);

        out.writeLong(totalBytes);
        out.writeLong(bytesDownloaded);
        out.writeLong(downloadRate);
        out.writeLong(startTime);
        out.writeLong(lastUpdateTime);
        out.writeLong(eta);
        out.writeLong(activeDuration);
        out.writeLong(bytesUploaded);
        out.writeLong(timeElapsed);
        out.writeInt(seeding ? 1 : 0);

        out.writeInt(statusCode);

        // A zero-filled 20-byte array is written when no hash is known, so the written length
        // still matches what the reader expects.
        if (infoHash != null) {
            out.writeByteArray(infoHash);
        } else {
            out.writeByteArray(new byte[20]);
        }

        // A null files is written as null.
        out.writeParcelable(files, flags);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new DownloadInfoCreator();

    public void setChecked(boolean value) {
        checked = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        if(!locked) this.paused = paused;
    }

    // Property getter for bytes downloaded (up to 8 exabytes)

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setRecentTransfer(long recvRate, long uploadRate) {
        this.recentDownloadBytes = recvRate;
        this.uploadRate = uploadRate;
    }

    /**
     * Download activity needs more than 1024 here, while hasRecentActivity needs at least 4096 in
     * either direction.
     */
    public boolean hasRecentDownload() {
        return recentDownloadBytes > 1024;
    }

    public boolean hasRecentActivity() {
        return recentDownloadBytes >= 4096 || uploadRate >= 4096;
    }

    public boolean isMagnet() {
        return magnet;
    }

    public MagnetLink getMagnetLink() {
        return magnetLink;
    }

    /**
     * After the base snapshot is built from the downloader's torrent, the average rate is taken
     * over stored elapsed time plus time since start, in seconds. For example, 6000000 bytes over
     * 60 s gives 100000 per second, and with 4000000 bytes left the eta is 40.
     */
    public DownloadInfo(TorrentDownloader torrent) {
        this(torrent.getTorrent());

        downloadRate = 0;
        startTime = torrent.getStartTime();
        timeElapsed = torrent.getElapsedTime();
        activeDuration = torrent.getBaseElapsed();
        paused = torrent.paused;

        float elapsed = (timeElapsed + (System.currentTimeMillis() - startTime)) / 1000f;
        if (elapsed > 0) {
            lastUpdateTime = System.currentTimeMillis();
            downloadRate = Math.round(bytesDownloaded / elapsed);
            eta = downloadRate == 0 ? -1 : Math.round((double) (getTotalSize() - bytesDownloaded) / downloadRate);
        }
    }

    public DownloadInfo(CachedTorrent torrent) {
        this(torrent.getUri(), torrent.getTorrentId());

        name = torrent.getInfo().getName();
        // The creation date in locale form goes into creationDateText, or "-" when there is no date.
        creationDateText = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
        comment = torrent.getComment();
        destinationFolder = torrent.getDestinationFolder();
        cachedPath = torrent.getCachedPath();
        // Only the selected length counts here, matching what getSelectedSize later sums over
        // files.
        totalBytes = torrent.getInfo().getSelectedLength();

        bytesDownloaded = torrent.getDownloaded();
        bytesUploaded = torrent.getUploadedBytes();

        // Builds one pack per metadata file, carrying each file's selection.
        this.files = new FileInfoStack(torrent.getInfo());
        this.infoHash = torrent.getInfoHash();
    }

    public DownloadInfo(int torrentId) {
        this(null, torrentId);
    }

    public DownloadInfo(TorrentSource torrent, String uri) {
        // A freshly parsed torrent gets a new random id, no folder or cache path, and zero
        // transfer. totalBytes takes the full length, but getTotalSize still uses the selected
        // packs because files is set.
        this(uri);

        name = torrent.getInfo().getName();
        creationDateText = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
        comment = torrent.getComment();
        destinationFolder = null;
        cachedPath = null;
        totalBytes = torrent.getInfo().getTotalLength();
        bytesDownloaded = 0;
        bytesUploaded = 0;

        this.files = new FileInfoStack(torrent.getInfo());
        this.infoHash = torrent.getInfoHash();
    }

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    public String getCachedPath() {
        return cachedPath;
    }

    public String getRootPath() {
        // Plain string joining, so destinationFolder must already end with a separator. For
        // example, "/dl/" and the name "Movie" give "/dl/Movie/".
        return getDestinationFolder() + (getName() == null ? "" : getName() + "/");
    }

    public int countMissingFiles() {
        // Counts selected files whose path under the root is not an existing regular file;
        // unselected files are skipped. files must be set before this is called.
        String rootPath = getRootPath();

        int missingCount = 0;
        for (int i = 0; i < files.getPackCount(); i++) {
            FileInfoPack info = files.getPack(i);
            if (info.isSelected() && !fileExists(rootPath + info.getPath())) {
                missingCount++;
            }
        }

        return missingCount;
    }

    private boolean fileExists(String path) {
        return new File(path).isFile();
    }

    public void markRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * One file's path, byte size and selection flag, where a size of -1 marks an unknown size.
     * getSelectedSize, countSelected and countMissingFiles read these packs.
     */
    public static class FileInfoPack implements Parcelable {

        private final String path;
        private Uri uri;
        private final long size;
        private boolean selected = true;

        public FileInfoPack(Parcel in) {
            // Reads in the order writeToParcel writes: path, size, selected flag, then uri.
            this.path = in.readString();
            this.size = in.readLong();
            this.selected = in.readInt() != 0;
            this.uri = in.readParcelable(Uri.class.getClassLoader());
        }

        public FileInfoPack(String path, long size, boolean selected) {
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

        public FileInfoPack(FileInfoPack source) {
            // Copies path, size and selection, but not uri.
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
            out.writeParcelable(uri, 0);
        }

        public static final Parcelable.Creator CREATOR = new FileInfoPackCreator();
    }

    /**
     * A fixed-length array of packs indexed like the torrent's file list. getPack and setPack
     * throw ArrayIndexOutOfBoundsException for an index outside it.
     */
    public static class FileInfoStack implements Parcelable {
        private final FileInfoPack[] packs;

        public FileInfoPack getPack(int index) {
            return packs[index];
        }

        public FileInfoStack(Parcel in) {
            // readParcelableArray returns Parcelable[], so each element is cast back to
            // FileInfoPack one by one.
            Parcelable[] files = in.readParcelableArray(FileInfoPack.class.getClassLoader());
            this.packs = new FileInfoPack[files.length];

            int i = 0;
            for (Parcelable packInfo : files) {
                packs[i++] = (FileInfoPack) packInfo;
            }
        }

        public FileInfoStack(TorrentMetaInfo source) {
            this.packs = new FileInfoPack[source.getFileCount()];
            for (int i = 0; i < packs.length; i++) {
                TorrentFileInfo file = source.getFile(i);
                this.packs[i] = new FileInfoPack(file.getDisplayPath(), file.getLength(), file.isSelected());
            }
        }

        public FileInfoStack(int length) {
            // Every slot stays null until setPack fills it, and all slots must be filled before
            // summing, counting or parceling.
            this.packs = new FileInfoPack[length];
        }

        public void setPack(int index, FileInfoPack pack) {
            packs[index] = pack;
        }

        public long getSelectedSize() {
            long sum = 0;
            for (FileInfoPack pack : packs) {
                if (pack.isSelected()) {
                    sum += pack.getSize();
                }
            }

            return sum;
        }

        public int countSelected() {
            int count = 0;
            for (FileInfoPack pack : packs) {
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
}
