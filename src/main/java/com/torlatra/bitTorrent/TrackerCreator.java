/*
 * Rebuilds Tracker objects from a Parcel for Android's Parcelable machinery, with both creator
 * callbacks forwarding to plain helper methods.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class TrackerCreator implements Parcelable.Creator<Tracker>
{

	public Tracker createTracker(Parcel in)
	{
		return new Tracker(in);
	}

	public Tracker[] newTrackerArray(int size)
	{
		return new Tracker[size];
	}

	@Override
	public Tracker createFromParcel(Parcel in)
	{
		return createTracker(in);
	}

	@Override
	public Tracker[] newArray(int size)
	{
		return newTrackerArray(size);
	}
}
