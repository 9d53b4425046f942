/*
 * Counts owners of Android wake locks, one set per flags value. The wake lock for those flags is
 * acquired when its owner set goes from empty to non-empty, and released when the last owner
 * unlocks. init must run before the first lock, because wake locks are created through the stored
 * PowerManager. Each wake lock is created once per flags value and then reused.
 */
package com.torlatra.atorrent.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class PowerStateLock {
	private static PowerManager powerManager = null;
	/**
	 * Maps each flags value to its WakeLock.
	 */
	private static HashMap wakeLocks = new HashMap(1);
	/**
	 * Maps each flags value to a HashSet of owner ids.
	 */
	private static HashMap lockOwners = new HashMap(1);
	
	public static void init(Context context) {
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}
	
	private static void acquireWakeLock(int flags) {
		boolean acquire = false;
		synchronized (wakeLocks) {
			if (wakeLocks.containsKey(flags)) {
				// A wake lock that already exists is acquired again only if it is not held.
				acquire = !((PowerManager.WakeLock)wakeLocks.get(flags)).isHeld();
			} else {
				wakeLocks.put(flags, powerManager.newWakeLock(flags, "com.torlatra.utils.ForcePowerState.lock"));
				acquire = true;
			}
			if (acquire) {
				((PowerManager.WakeLock)wakeLocks.get(flags)).acquire();
				Log.i("power state", "locked: " + flags);
			}
		}
	}
	
	private static void releaseWakeLock(int flags) {
		synchronized (wakeLocks) {
			if (wakeLocks.containsKey(flags)) {
				((PowerManager.WakeLock)wakeLocks.get(flags)).release();
				Log.i("power state", "unlocked: " + flags);
			}
		}
	}
	
	/**
	 * The owners are a set, so a repeated lock by the same id adds nothing and one unlock undoes
	 * it. lockOwners is locked before wakeLocks, in this order.
	 */
	public static void lock(int flags, int lockedBy) {
		synchronized (lockOwners) {
			HashSet owners;
			if (lockOwners.containsKey(flags)) {
				Log.d("power state", "lock again is called for: " + flags + "; by: " + lockedBy);
				owners = (HashSet)lockOwners.get(flags);
			} else {
				Log.d("power state", "lock first time is called for: " + flags + "; by: " + lockedBy);
				owners = new HashSet();
				lockOwners.put(flags, owners);
			}
			
			// The empty check comes before the add, so the wake lock is acquired only for the
			// first owner.
			if (owners.size() == 0) {
				Log.i("power state", "now it will be locked: " + flags + "; by: " + lockedBy);
				acquireWakeLock(flags);
			}
			owners.add(lockedBy);
		}
	}
	
	public static void lock(int lockedBy) {
		lock(PowerManager.PARTIAL_WAKE_LOCK, lockedBy);
	}
	
	public static void unlock(int flags, int lockedBy) {
		synchronized (lockOwners) {
			if (lockOwners.containsKey(flags)) {
				HashSet owners = (HashSet)lockOwners.get(flags);
				// An unlock from an id that never locked these flags is ignored.
				if (owners.contains(lockedBy)) { 
					Log.d("power state", "unlock removed for: " + flags + "; by: " + lockedBy);
					owners.remove(lockedBy);
					
					if (owners.size() == 0) {
						Log.i("power state", "lock is actually removed for: " + flags + "; by: " + lockedBy);
						releaseWakeLock(flags);
					}
				}
			}
		}
	}

	public static void unlock(int lockedBy) {
		unlock(PowerManager.PARTIAL_WAKE_LOCK, lockedBy);
	}
}
