/*
 * Drives one torrent through the native LibTorrent session for the torrent service. start adds the
 * torrent from its cached file or magnet link, applies file priorities and resumes it; the handle
 * it stores on the CachedTorrent keys every later native call. getProgress is meant to be sampled
 * repeatedly: each call compares the session's byte counts with the previous sample to feed the
 * download and upload meters, and may pause and resume a downloading torrent with few peers.
 * resolveMagnet swaps in a torrent loaded from the resolved file once it exists, and saveState
 * writes the download's fields to shared preferences keyed by torrent id.
 */
package com.torlatra.bitTorrent;

import android.content.SharedPreferences;
import android.os.Messenger;
import android.util.Log;

import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.atorrent.LibTorrent;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.atorrent.utils.MeterGroup;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.MetaInfo.TorrentMetaInfo;
import com.torlatra.bitTorrent.P2P.FileSelection;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Controls one torrent in the native LibTorrent session: starting, pausing, file priorities,
 * progress and the saved state.
 */
public class TorrentDownloader
{
	/**
	 * Shared zero-length results, so getPeers and getTrackers never return null.
	 */
	static Peer emptyPeers[] = new Peer[0];
	static Tracker emptyTrackers[] = new Tracker[0];

	boolean paused = false;
	/**
	 * Last native state read by getState or resolveMagnet; it stays -1 until then, which makes
	 * getPeers and getTrackers return empty arrays.
	 */
	public int state = -1;
	public MeterGroup downloadRate = new MeterGroup(RateType.LAST);
	public MeterGroup uploadRate = new MeterGroup(RateType.LAST);
	private int cycleCounter = 180;
	long elapsedTime = 0;

	/**
	 * Creates a downloader for an already loaded torrent.
	 * 
	 * @param parent
	 *             the service that owns this download
	 */
	public TorrentDownloader(TorrentService parent, CachedTorrent torrent, Messenger listener,
			boolean paused)
	{
		this.service = parent;
		this.paused = paused;
		this.torrent = torrent;
	}

	/**
	 * baseElapsed keeps the elapsed time as loaded, and saveState reports it unchanged for a
	 * completed download. A scanned download is marked complete at once, which sets its downloaded
	 * size to the selected length.
	 */
	public TorrentDownloader(CachedTorrent cachedTorrent, TorrentService parent,
			String destination, FileSelection selectedFiles, boolean scanned, long timeElapsed, boolean paused) {
		Log.i("service", "DM Create");
		this.paused = paused;
		elapsedTime = timeElapsed;
		baseElapsed = elapsedTime;
		cachedTorrent.setDestinationFolder(destination);
		this.service = parent;
		torrent = cachedTorrent;
		if (scanned)
			markComplete();
	}

	/**
	 * Counts down from 180: calls 1 to 179 return false, call 180 returns true and restarts the
	 * count.
	 */
	public boolean isCheckDue()
	{
		boolean isDue = false;
		cycleCounter--;
		if (cycleCounter == 0)
		{
			cycleCounter = 180;
			isDue = true;
		}
		return isDue;
	}

	public long getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String toString()
	{
		return "<DM>" + getTorrent() + "(" + torrent.getTorrentId() + ")";
	}

	public long getStartTime()
	{
		return startTime;
	}

	private boolean started;
	private long startTime;
	
	/**
	 * Runs once per instance, and again after removeTorrent. Later calls while it runs return at
	 * once.
	 */
	public void start() {
		if (started && !stopped) {
			return;
		}
	
		stopped = false;
		Log.d("DM runner", "START" + this);
		started = true;
		startTime = System.currentTimeMillis();
		
		if (torrent.isMagnet()) {
			LibTorrent.instance.AddTorrentMagnet(torrent.getMagnetLink().getUri(),
					torrent.getDestinationFolder(), LibTorrent.mode, torrent
							.getMagnetLink().getInfoHash());
		} else {
			LibTorrent.instance.AddTorrent(torrent.getCachedPath(),
					torrent.getDestinationFolder(), LibTorrent.mode);
		}
		// Both branches look the handle up by cached path. Priorities are sent only after this
		// lookup and before the resume, since both calls need the handle.
		torrent.setHandle(LibTorrent.instance.GetTorrentName(torrent
				.getCachedPath()));
		LibTorrent.instance.SetTorrentFilesPriority(getFilePriorities(),
				torrent.getHandle());
		LibTorrent.instance.ResumeTorrent(torrent.getHandle());
		// A download saved as paused is resumed first and then paused, so the session ends up
		// holding it paused.
		if (paused)
			setPaused(true);
	}

	public void saveResumeData()
	{
		LibTorrent.instance.SaveResumeData(torrent.getHandle());
	}

	/**
	 * One byte per file in meta-info order, 1 when selected and 0 otherwise; three files with the
	 * second deselected give {1, 0, 1}.
	 */
	public byte[] getFilePriorities()
	{
		TorrentMetaInfo info = torrent.getInfo();
		int fileCount = info.getFileCount();
		byte priorities[] = new byte[fileCount];
		for (int i = 0; i < fileCount; i++)
		{
			priorities[i] = (byte) (info.getFile(i).isSelected() ? 1 : 0);
		}
		return priorities;
	}

	/**
	 * Does nothing for a missing file or an unchanged flag. Otherwise it updates the meta-info,
	 * resends the full priority array, and clears scanned when a file is selected.
	 */
	public void setFilePriority(int file, boolean download)
	{
		Log.i("FLY", "START");
		TorrentMetaInfo info = torrent.getInfo();
		if (info.getFile(file) == null)
			return;
		if (info.getFile(file).isSelected() == download)
			return;

		info.getFile(file).setSelected(download);
		info.refresh();
		Log.i("FLY", "DM:" + toString() + " FOR:" + file + " DWN:" + download);
		LibTorrent.instance.SetTorrentFilesPriority(getFilePriorities(), torrent.getHandle());
		
		if (download)
		{
			scanned = false;
		}
	}

	public CachedTorrent getTorrent()
	{
		return torrent;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * Does nothing when the download is already stopped or when deleteFiles is true; otherwise it
	 * marks the download stopped and removes it from the session. removeTorrentAndStop does the
	 * same without the flag.
	 */
	public void removeTorrent(boolean deleteFiles) {
		if (stopped || deleteFiles) {
			return;
		}
		
		stopped = true;
		LibTorrent.instance.RemoveTorrent(torrent.getHandle());
	}
	
	public void removeTorrentAndStop() {
		if (stopped) {
			return;
		}
		
		stopped = true;
		LibTorrent.instance.RemoveTorrent(torrent.getHandle());
	}
	

	public long getProgressSize()
	{
		return LibTorrent.instance.GetTorrentProgressSize(torrent.getHandle());
	}

	public long[] getFileDownloadInfo()
	{
		return LibTorrent.instance.GetFilesDownloadInfo(torrent.getHandle());
	}

	public int getState() {
		// While paused it reports 8 without querying the session and leaves state unchanged;
		// otherwise it stores the session's state in the state field.
		return paused == true ? 8 : (state = LibTorrent.instance.GetTorrentState(torrent.getHandle()));
	}
	
	/**
	 * Polls the magnet by info hash and returns its state. Only in an active state, and once the
	 * name reported for the hash is an existing file, is that file loaded; the new torrent
	 * replaces the current one, keeps its destination, pause flag and connection limit, and is
	 * saved and sent to the client. Load failures are logged and the magnet stays in place.
	 */
	public int resolveMagnet()
	{
		state = LibTorrent.instance.GetTorrentMagnetState(torrent.getMagnetLink().getInfoHash());

		if (!isActiveState(state))
		{
			return state;
		}
		String name = LibTorrent.instance.GetTorrentNameFromHandle(torrent.getMagnetLink().getInfoHash());
		
		System.out.println("File to open" + name);
		if (name == null)
		{
			return state;
		}
		File file = new File(name);
		if (!file.exists())
		{
			return state;
		}

		DownloadInfo serviceInfo = new DownloadInfo(name, torrent.getTorrentId());
		serviceInfo.setCachedPath(torrent.getCachedPath());
		serviceInfo.setDestinationFolder(torrent.getDestinationFolder());
		try
		{
			String path = LibTorrent.instance.GetTorrentMagnetName(torrent
					.getMagnetLink().getInfoHash());
			
			// The URI is a plain file path, so loadFromCache reads it directly and the null
			// context is not used.
			CachedTorrent newT = CachedTorrent.loadTorrent(serviceInfo, null);
			newT.setDestinationFolder(torrent.getDestinationFolder());
			torrent = newT;
			torrent.setHandle(path);
			if (paused)
				setPaused(true);
			service.getTorrentManager().saveDownload(this);
			service.sendTorrentToClient(newT);
			
			// Applies the limit stored while the magnet was resolving; any value below the default
			// 64 counts as lowered.
			applyMaxConnections(torrent.getHandle(), maxConnections, maxConnections < 64);
		}
		catch (BEncodingException e)
		{
			e.printStackTrace();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return state;
	}
	
	private void applyMaxConnections(String handle, int numConnections, boolean forceUpdateConnections) {
		LibTorrent.instance.SetTorrentMaxConnections(handle, numConnections);
		// a lowered limit pauses and resumes a downloading torrent
		if (forceUpdateConnections) {
			int torrentState = getState();
			if (!paused && torrentState == 3) {
				setPaused(true);
				setPaused(false);
			}
		}
	}

	public int getConnectedPeersCount()
	{
		return LibTorrent.instance.GetConnectedPeersCount(torrent.getHandle());
	}

	public int getPeersCount()
	{
		return LibTorrent.instance.GetPeersCount(torrent.getHandle());
	}

	public Peer[] getPeers()
	{
		if (state < 0 || state > 9)
		{
			return emptyPeers;
		}
		Peer peers[];
		Object oPeers[] = LibTorrent.instance.GetPeers(torrent.getHandle());
		if (oPeers == null)
		{
			peers = emptyPeers;
		}
		else
		{
			peers = new Peer[oPeers.length];
			for (int i = 0; i < oPeers.length; i++)
			{
				peers[i] = (Peer) oPeers[i];
			}
		}
		return peers;
	}

	public Tracker[] getTrackers()
	{
		if (state < 0 || state > 9)
		{
			return emptyTrackers;
		}
		Tracker[] trackers;
		Object[] oTrackers = LibTorrent.instance.GetTrackers(torrent.getHandle());
		if (oTrackers == null)
		{
			trackers = emptyTrackers;
		}
		else
		{
			trackers = new Tracker[oTrackers.length];
			for (int i = 0; i < oTrackers.length; i++)
			{
				trackers[i] = (Tracker) oTrackers[i];
			}
		}
		return trackers;
	}

	public int getSeedsCount()
	{
		return LibTorrent.instance.GetSeedsCount(torrent.getHandle());
	}

	public int getConnectedSeedsCount()
	{
		return LibTorrent.instance.GetConnectedSeedsCount(torrent.getHandle());
	}

	public int getUpSpeed()
	{
		return LibTorrent.instance.GetUpSpeed(torrent.getHandle());
	}
	
	long previousProgress = 0;
	long previousUploaded = 0;
	
	/**
	 * Returns the fraction of selected bytes done; for example, 256 MiB of 1 GiB selected gives
	 * 0.25. Magnet torrents report 0. Byte deltas between samples feed the meters, and the first
	 * sample, or one after a zero reading, only sets the baseline.
	 */
	public float getProgress()
	{
		float progress;
		if (torrent.isMagnet()) {
			progress = getMagnetProgress();
		} else {
			int state = LibTorrent.instance.GetTorrentState(torrent.getHandle());
			long ps = LibTorrent.instance.GetTorrentProgressSize(torrent
					.getHandle());
			System.out.println("ps: " + ps);
			
			if (state == 3) {
				// The countdown is decremented on every downloading sample, whether or not the
				// peer check runs. libtorrent keeps state 3 while paused, and a pause the user set
				// is not undone here.
				if (checkCountdown-- == 0 && !paused && getPeersCount() <= 1) {
					setPaused(true);
					setPaused(false);
				}
				if (checkCountdown < 0)
					checkCountdown = checkInterval;
				if (previousProgress <= 0)
				{
					previousProgress = ps;
				}
				System.out.println("prevSize: " + previousProgress);
				if ((ps - previousProgress) > 0) {
					downloadRate.getMeter(RateType.FIRST).update(ps - previousProgress);		
				}
			}
			previousProgress = ps;
			// The upload meter is fed in every state from the growth of the bytes uploaded, the
			// first sample again the baseline.
			long uploaded = getBytesUploaded();
			if (previousUploaded <= 0)
			{
				previousUploaded = uploaded;
			}
			if ((uploaded - previousUploaded) > 0) {
				uploadRate.getMeter(RateType.FIRST).update(uploaded - previousUploaded);
			}
			previousUploaded = uploaded;
			
			String stateName = LibTorrent.instance
					.getStateName(torrent.getHandle());
			System.out.println("state: " + stateName);
			progress = (float) ps / torrent.getInfo().getSelectedLength();
			System.out.println("peers: "
					+ LibTorrent.instance.GetPeersCount(torrent.getHandle()));
			System.out.println("p: " + progress);
			if (progress == -1)
				progress = 0;
		}
		return progress;
	}

	private float getMagnetProgress()
	{
		return 0f;
	}

	/**
	 * States 0, 2, 8 and 9 count as inactive; 8 is also what getState reports while paused.
	 */
	private boolean isActiveState(int state)
	{
		return !(state == 9 || state == 0
				|| state == 8 || state == 2);
	}

	/**
	 * True only when the last size seen by getProgress equals a non-zero selected length, so it
	 * depends on getProgress having run; magnet torrents never update that size.
	 */
	public boolean isComplete()
	{
		return (getTorrent().getInfo().getSelectedLength() != 0)
				&& previousProgress == getTorrent().getInfo()
						.getSelectedLength();
	}

	public boolean isScanned()
	{
		return scanned;
	}

	public void setScanned(boolean scanned)
	{
		this.scanned = scanned;
	}

	public long getTotalSize()
	{
		return torrent.getInfo().getSelectedLength();
	}

	public String getFilePath(int file)
	{
		return getFolderPath(file) + torrent.getInfo().getFile(file).getFileName();
	}

	/**
	 * Joins destination, torrent name and the file's directory, for example "/sd/" + "Show/" + the
	 * directory path. With no name, the file's directory sits directly under the destination.
	 */
	public String getFolderPath(int file)
	{
		String torrentFolder = torrent.getInfo().getName();
		if (torrentFolder != null)
		torrentFolder += "/";
		else
		{
			torrentFolder = "";
		}
		return torrent.getDestinationFolder() + torrentFolder + torrent.getInfo().getFile(file).getDirPath();
	}

	public String getUri()
	{
		return torrent.getUri();
	}

	public void saveState(SharedPreferences.Editor editor)
	{
		// All keys are scoped by the torrent's id.
		String id = String.valueOf(getTorrent().getTorrentId());
		String uri = getTorrent().getUri();
		String destinationFolder = getTorrent().getDestinationFolder();
		boolean completed = isComplete();
		PreferenceKeys.putBoolean(editor, id, "scaned", scanned);
		PreferenceKeys.putString(editor, id, "name", getTorrent().toString());
		PreferenceKeys.putString(editor, id, "uri", uri);
		PreferenceKeys.putString(editor, id, "destinationFolder", destinationFolder);
		PreferenceKeys.putString(editor, id, "hash", DeviceUtils.toHex(getTorrent().getInfoHash()));
		PreferenceKeys.putLong(editor, id, "paused", paused ? 1 : 0);
		// The meta-info's started flag chooses how the files are described: the encoded selection
		// once loaded, otherwise the magnet link.
		if (getTorrent().getInfo().isStarted())
		{
			PreferenceKeys.putString(editor, id, "selected", torrent.getInfo().getFileSelection().encode());
		}
		else
		{
			PreferenceKeys.putString(editor, id, "magnetLink", torrent.getMagnetLink().getUri());
		}
		if (getTorrent().getCachedPath() != null)
		{
			PreferenceKeys.putString(editor, id, "cachedPath", getTorrent().getCachedPath());
		}
		// Capped at the selected length, and 0 before the meta-info is started.
		PreferenceKeys.putLong(editor, id, "bytesDownloaded", getTorrent().getInfo().isStarted() ? Math.min(
				getTorrent().getDownloaded(), getTorrent().getInfo().getSelectedLength()) : 0);
		PreferenceKeys.putLong(editor, id, "totalBytes", getTorrent().getInfo().getSelectedLength());

		// Worked example: a started download with 60 000 ms elapsed that began 5 000 ms ago saves
		// 65 000. A complete one saves baseElapsed, and one never started saves 0.
		long realElapsedTime = completed ? getBaseElapsed() : isStarted() ? elapsedTime
				+ (System.currentTimeMillis() - getStartTime()) : 0;

		PreferenceKeys.putLong(editor, id, "timeElapsed", realElapsedTime);
	}

	public void markComplete()
	{
		torrent.setDownloaded(getTotalSize());
		Log.i("markAsComplete", "Download is FULLY complete: " + toString());
	}

	public long getBaseElapsed()
	{
		return baseElapsed;
	}

	/**
	 * Removes the torrent from the session first and deletes files only for non-magnet torrents. A
	 * named torrent loses its whole folder, a nameless one only its first file, and each target
	 * must resolve inside the destination folder.
	 */
	public void deleteFiles()
	{
		Log.i("delete", "called for: " + this);
		if (!isStopped())
		{
			removeTorrentAndStop();
		}
		if (torrent == null || torrent.getInfo() == null)
			return;
		String name = torrent.getInfo().getName();
		if (torrent.isMagnet())
			return;
		File base = new File(torrent.getDestinationFolder(), "");
		if (name != null)
		{

			File root = new File(torrent.getDestinationFolder(), name + "/");
			if (!isInside(base, root))
			{
				Log.w("delete", "outside destination folder: " + root.getAbsolutePath());
				return;
			}
			DeviceUtils.deleteRecursive(root, true);
			Log.i("delete", "delete `directory: " + root.getAbsolutePath() + ": " + root.delete());
		}
		else
		{
			File out = new File(torrent.getDestinationFolder(), torrent.getInfo().getFile(0).getFullPath());
			if (!isInside(base, out))
			{
				Log.w("delete", "outside destination folder: " + out.getAbsolutePath());
				return;
			}
			if (out.exists())
				out.delete();
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The added separator
	 * keeps /sd/a from matching /sd/ab, and any IOException counts as outside.
	 */
	private static boolean isInside(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath += File.separator;
			}
			return targetPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * The flag is stored before the native call. A resume is skipped while the service is stopped,
	 * but paused is still cleared.
	 */
	public void setPaused(boolean paused)
	{
		this.paused = paused;
		LibTorrent.instance.GetTorrentFilesPriority(torrent.getHandle());

		if (paused) {
			LibTorrent.instance.PauseTorrent(torrent.getHandle());
		} else {
			if (!service.isStopped()) {
				LibTorrent.instance.ResumeTorrent(torrent.getHandle());
			}
		}
	}

	/**
	 * Divides the remaining selected bytes by the download meter's rate and rounds; 1 000 000
	 * bytes left at a rate of 250 000 gives 4. Returns -1 while the rate is 0.
	 */
	public long getEta() {
		long downloadRateValue = downloadRate.getMeter(RateType.FIRST).getRate();
		return downloadRateValue == 0 ? -1 : Math.round((double) (getTotalSize() - getProgressSize()) / downloadRateValue);
	}

	public long getBytesUploaded() {
		return LibTorrent.instance.GetTorrentBytesUploaded(torrent.getHandle());
	}
	
	/**
	 * decreased is computed before the field is overwritten. Magnet torrents only store the value,
	 * and resolveMagnet applies it once the magnet is resolved.
	 */
	public void setMaxConnections(int maxConnections) {
		boolean decreased = maxConnections < this.maxConnections;
		if (this.maxConnections != maxConnections) {
			this.maxConnections = maxConnections;
			if (!torrent.isMagnet()) {
				applyMaxConnections(torrent.getHandle(), maxConnections, decreased);
			}
		}
	}

	final TorrentService service;

	private CachedTorrent torrent;

	int checkInterval = 10;
	int checkCountdown = checkInterval;
	int maxConnections = 64;
	boolean checked = false;
	/**
	 * Starts true so that the first start call proceeds.
	 */
	boolean stopped = true;
	
	long baseElapsed;
	private boolean scanned = false;
	public boolean pending = false;

}
