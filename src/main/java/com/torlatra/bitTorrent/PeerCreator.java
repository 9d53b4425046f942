/*
 * Rebuilds Peer objects from a Parcel for Android's Parcelable machinery, with both creator
 * callbacks forwarding to plain helper methods.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class PeerCreator
		implements Parcelable.Creator<Peer>
{
	public Peer createPeer(Parcel in)
	{
		return new Peer(in);
	}

	public Peer[] newPeerArray(int size)
	{
		return new Peer[size];
	}

	@Override
	public Peer createFromParcel(Parcel in)
	{
		return createPeer(in);
	}

	@Override
	public Peer[] newArray(int size)
	{
		return newPeerArray(size);
	}
}
