/*
 * Java binding to a native library named "torrent", reached through one shared instance. Most
 * calls identify a torrent by a name or file string, and a few use a byte-array handle.
 * getStateName turns the integer from GetTorrentState into readable text.
 */
package com.torlatra.atorrent;

public class LibTorrent {
	
	/**
	 * Runs once when the class is initialized, so the native code is loaded before any native
	 * method can be called. If the library can't be found, loadLibrary throws UnsatisfiedLinkError
	 * and the class fails to initialize.
	 */
	static
	{	
		System.loadLibrary("torrent");
	}
	
	public static final LibTorrent instance = new LibTorrent();
	public static int mode = 2;
	public native boolean SetSession(int max_connections, int max_upload_rate, int max_download_rate);
	public native boolean PauseSession();
	public native boolean ResumeSession();
	public native boolean AbortSession();
	public native boolean SetProxy(int proxy_type, String host, int port, String user, String password);
	public native boolean AddTorrent(String torrentFile, String destination, int aFlags);
	public native String GetTorrentName(String torrentName);
	public native String GetTorrentFiles(String torrentName);
	public native void SetTorrentMaxConnections(String torrentName, int maxConn);
	public native boolean SetTorrentFilesPriority(byte[] files, String torrentName);
	public native byte[] GetTorrentFilesPriority(String torrentName);
	public native boolean SetSessionOptions(boolean dht, boolean pex, boolean lsd);
	public native boolean PauseTorrent(String torrentFile);
	public native boolean ResumeTorrent(String torrentFile);
	public native boolean RemoveTorrent(String torrentFile);
	public native long[] GetFilesDownloadInfo(String torrentFile);
	public native String GetTorrentStatusText(String torrentFile);
	public native long RefreshAlerts();
	public native long GetTorrentBytesUploaded(String torrentFile);
	public native long GetTorrentProgressSize(String torrentFile);
	public native Object[] GetTrackers(String torrentFile);
	public native Object[] GetPeers(String torrentFile);
	public native boolean AddTorrentMagnet(String magnetLink, String save_path, int aFlags, byte[] fastResumeData);
	public native String GetTorrentNameFromHandle(byte[] torrentHandle);
	public native int GetTorrentMagnetState(byte[] torrentHandle);
	public native String GetTorrentMagnetName(byte[] torrentHandle);
	public native void SaveResumeData(String torrentName);
	public native void ForceRean(String torrentName);
	public native int GetTorrentState(String torrentName);
	public native int GetPeersCount(String torrentName);
	public native int GetSeedsCount(String torrentName);
	public native int GetConnectedPeersCount(String torrentName);
	public native int GetConnectedSeedsCount(String torrentName);
	public native long GetTorrentSize(String torrentName);
	public native void SetUploadLimit(int bytesLimit);
	public native void SetDownloadLimit(int bytesLimit);
	public native String GetSessionStatusText();
	public native boolean SetNATPMP(boolean enabled);
	public native boolean SetUPNP(boolean enabled);
	public native boolean SetLSD(boolean enabled);
	public native int GetUpSpeed(String torrentName);

    public String getStateName(String torrentName) {
        // Cases 0 to 7 each have a fixed name, and any other value falls to the default. For
        // example, 2 gives "downloading_metadata", and 9 gives the default text followed by "9".
        int state = GetTorrentState(torrentName);
        String stateMessage;
        switch (state)
        {
            case 1:
                stateMessage = "checking_files";
                break;
            case 3:
                stateMessage = "downloading";
                break;
            case 2:
                stateMessage = "downloading_metadata";
                break;
            case 4:
                stateMessage = "finished";
                break;
            case 0:
                stateMessage = "queued_for_checking";
                break;
            case 5:
                stateMessage = "seeding";
                break;
            case 6:
                stateMessage = "allocating";
                break;
            case 7:
                stateMessage = "checking_resume_data";
                break;
            default:
                stateMessage = "unkhown state: " + state;
                break;
        }
        return stateMessage;
    }
}
