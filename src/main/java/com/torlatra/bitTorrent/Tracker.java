/*
 * Parcelable pair of tracker URL and tier, written as a string and then an int and read back in
 * that order by the Parcel constructor. TrackerCreator is exposed as the static CREATOR field that
 * Android looks up by name.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class Tracker implements Parcelable {
    public String url;

    public int tier;

    public Tracker(String url, int tier) {
        this.url = url;
        this.tier = tier;
    }

    public Tracker(Parcel in) {
        this.url = in.readString();
        this.tier = in.readInt();
    }

    // Parcelable interface methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(tier);
    }

    public static final Parcelable.Creator CREATOR = new TrackerCreator();
}
