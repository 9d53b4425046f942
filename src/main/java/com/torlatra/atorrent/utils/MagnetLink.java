/*
 * Parses a magnet URI into a 20-byte info hash, a display name and a list of trackers. Any other
 * form is rejected with IllegalArgumentException. The input string is kept for getUri, and
 * toString prints the name, the uppercase hash and the comma-joined trackers.
 */
package com.torlatra.atorrent.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagnetLink {
    String uri;
    private final byte[] infoHash;
    private final String displayName;
    private final String[] trackers;

    public byte[] getInfoHash() {
        return infoHash;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public String toString() {
    	String trackersJoined = "";
    	for(String item : trackers) {
    		if (trackersJoined.length() > 0) {
    			trackersJoined += ", ";
    		}
    		trackersJoined += item;
    	}
    	
        return getDisplayName() + "; #" + DeviceUtils.toHex(getInfoHash()).toUpperCase() + "; [" + trackersJoined + "]";        
    }

    public MagnetLink(final String uriString) {
        uri = uriString;
        
        // make the URI hierarchical so that its query parameters can be read
        final Uri uri = Uri.parse(uriString.replace("magnet:","magnet:/"));

        // Only the exact lowercase scheme "magnet" passes these two checks.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme, MUST be magnet.");
        }

        if (!uri.getScheme().equals("magnet")) {
            throw new IllegalArgumentException("Illegal scheme: " + uri.getScheme());
        }
        
        String value;
		// getQueryParameter throws UnsupportedOperationException on a non-hierarchical URI. That
		// case is reported the same way as a missing xt.
		try {
			value = uri.getQueryParameter("xt");
		} catch (UnsupportedOperationException e) {
            throw new IllegalArgumentException("No info hash parameter.");
		}

        if (value == null) {
            throw new IllegalArgumentException("No info hash parameter.");
        }

        // Only the hex btih form with exactly 40 digits matches, so a 32-character base32 hash is
        // rejected.
        Matcher m = Pattern.compile("^urn:btih:([a-fA-F0-9]{40})$").matcher(value);

        if (!m.matches()) {
            throw new IllegalArgumentException("Illegal info hash parameter: " + value);
        }

        // The 40 hex digits decode to 20 bytes.
        infoHash = DeviceUtils.hexToBytes(m.group(1).toLowerCase());

        // Without a dn parameter, the name is "unknown".
        String dnValue = "unknown";
        try {
            String dn = uri.getQueryParameter("dn");
            if(dn != null)
                dnValue = URLDecoder.decode(dn, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        displayName = dnValue;

        List<String> tr = uri.getQueryParameters("tr");
        // One slot per tr parameter, in the order they appear. With no trackers, the array is
        // empty.
        trackers = new String[tr.size()];
        int i = 0;
        for(String s : tr) {
            try {
                trackers[i++] = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {e.printStackTrace();}
        }
    }
    
    public static boolean isMagnetLink(String path) {
    	// Only a case-sensitive "magnet:" prefix is checked. The rest of the link is not validated
    	// here.
    	return (path != null) && (path.indexOf("magnet:") == 0);
    }

	public String getUri() {
		return uri;
	}
}
