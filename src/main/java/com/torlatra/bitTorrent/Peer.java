package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One connected peer as the native session reports it. type holds the peer's source bits (1
 * tracker, 2 DHT, 4 PEX, 8 LSD) and flags its state bits, where 0x400 marks a seed. Speeds are in
 * bytes per second.
 */
public class Peer implements Parcelable {
    public String ip;

    public String client;

    public int downloadSpeed;

    public int uploadSpeed;

    int type;

    int flags;

    /**
     * Called by the native library for each element of GetPeers.
     */
    public Peer(String ip, String client, int downloadSpeed, int uploadSpeed, int type, int flags) {
        this.ip = ip;
        this.client = client;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.type = type;
        this.flags = flags;
    }

    /**
     * Read order must match writeToParcel.
     */
    public Peer(Parcel in) {
        this.ip = in.readString();
        this.client = in.readString();
        this.downloadSpeed = in.readInt();
        this.uploadSpeed = in.readInt();
        this.type = in.readInt();
        this.flags = in.readInt();
    }

    // Parcelable interface methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ip);
        out.writeString(client);
        out.writeInt(downloadSpeed);
        out.writeInt(uploadSpeed);
        out.writeInt(type);
        out.writeInt(this.flags);
    }

    public static final Parcelable.Creator CREATOR = new PeerCreator();
}
