/*
 * Builds torrent meta-info for a DownloadInfo and carries the per-download state the session
 * needs: the native handle, the cached .torrent path, the destination folder and the downloaded
 * byte count. loadTorrent is the entry point and tries three sources in turn: a local file or
 * earlier cached copy, then a content or HTTP URI whose bytes are first written to storage by
 * cacheTorrent, then a plain URL read straight from the network. Whenever a copy is on disk, the
 * torrent is built from that file, so cachedPath names exactly what was read. TorrentDownloader
 * later fills in the handle, destination and downloaded size.
 */
package com.torlatra.bitTorrent;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torlatra.atorrent.utils.ByteChannel;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Torrent meta-info together with its cached .torrent path, native handle, destination folder and
 * the download id.
 */
public class CachedTorrent extends TorrentSource
{

	public String getHandle()
	{
		return handle;
	}

	public void setHandle(String handle)
	{
		this.handle = handle;
	}

	public String getCachedPath()
	{
		return cachedPath;
	}

	@Override
	public boolean equals(Object another)
	{
		return super.equals(another);
	}

	public void setCachedPath(String cachedPath)
	{
		this.cachedPath = cachedPath;
	}

	/**
	 * The stream is handed to the TorrentSource constructor and stays owned by the caller, which
	 * closes it in a finally block. The destination defaults to the storage root with a trailing
	 * slash, because TorrentDownloader.getFolderPath appends the torrent name directly to it.
	 */
	private CachedTorrent(DownloadInfo info, InputStream stream) throws IOException
	{
		super(info.getUri(), stream);
		uri = info.getUri();
		torrentId = info.getTorrentId();
		destinationFolder = DeviceUtils.getStorageRoot().getAbsolutePath() + "/";
	}

	public CachedTorrent(DownloadInfo info) throws IOException
	{
		this(info, null);
	}

	/**
	 * Returns null when the info has no URI, when no path can be chosen, or when the file does not
	 * exist. Only FileNotFoundException is swallowed; other IOExceptions reach the caller.
	 */
	private static CachedTorrent loadFromCache(DownloadInfo info) throws IOException
	{
		CachedTorrent torrent = null;
		String uriValue = info.getUri();
		if (uriValue != null)
		{
			Uri uri = Uri.parse(uriValue);
			String scheme = uri.getScheme();
			String abspath;
			Log.i("metainfo", "get from cache, scheme: " + scheme + ", cached: " + info.getCachedPath());
			// File and scheme-less URIs are read from their own path. Any other scheme is read
			// from the cached copy at the info's cached path.
			if (scheme == null || scheme.equals("file") || scheme.length() == 0)
			{
				abspath = uri.getPath();
			}
			else
			{
				abspath = info.getCachedPath();
			}
			if (abspath != null)
			{
				try
				{
					Log.i("metainfo", "get from cache, abs path: " + abspath);
					File cached = new File(abspath);
					FileInputStream fIn = new FileInputStream(cached);
					try
					{
						torrent = new CachedTorrent(info, fIn);
					}
					finally
					{
						fIn.close();
					}
					// Records the absolute path of the file just read and marks the info started,
					// which saveState later uses to choose between saving the file selection and
					// the magnet link.
					torrent.setCachedPath(cached.getAbsolutePath());
					torrent.getInfo().started = true;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}

			if (torrent == null)
			{
				Log.w("metainfo", "not in cache: " + abspath);
			}
		}
		return torrent;
	}

	/**
	 * Each step runs only when the one before produced null, so a local or cached copy wins over
	 * any network read. loadFromWeb is last, and a URI that is not a valid URL ends there in a
	 * MalformedURLException.
	 */
	public static CachedTorrent loadTorrent(DownloadInfo info, Context parent) throws IOException
	{
		CachedTorrent torrent;

		torrent = loadFromCache(info);
		if (torrent == null)
		{
			torrent = loadFromUri(info, parent);
		}

		if (torrent == null)
		{
			torrent = loadFromWeb(info);
		}

		return torrent;
	}

	/**
	 * Reads the torrent straight from the connection without writing a copy, so the result has no
	 * cachedPath. The connect timeout is 5 seconds here, against 10 in loadFromUri.
	 */
	private static CachedTorrent loadFromWeb(DownloadInfo info) throws IOException
	{
		CachedTorrent torrent = null;

		Log.i("service", "from web");
		URL url = new URL(info.getUri());

		if (url != null)
		{
			InputStream is = null;
			URLConnection con = null;
			con = url.openConnection();

			con.setConnectTimeout(5000);

			is = con.getInputStream();
			Log.i("service", "from web \ufffd opened");
			try
			{
				torrent = new CachedTorrent(info, is);
				Log.i("service", "from web \ufffd done");
			}
			finally
			{
				is.close();
			}
		}

		return torrent;
	}

	/**
	 * Copies a content or HTTP source to storage through cacheTorrent and returns the torrent
	 * built from that copy. File and scheme-less URIs return null at once, leaving them to
	 * loadFromCache, which already tried them.
	 */
	private static CachedTorrent loadFromUri(DownloadInfo info, Context parent) throws IOException
	{
		CachedTorrent torrent = null;
		InputStream in = null;
		String fileName = info.getIdText() + ".torrent";
		String uriValue = info.getUri();
		if (uriValue != null)
		{
			Uri uri = Uri.parse(uriValue);
			String scheme = uri.getScheme();
			if (scheme == null || scheme.equals("file"))
			{
				Log.i("service", "file scheme ignored: " + info.getUri());
				return torrent;
			}
			URLConnection con;
			if (scheme.equals("content"))
			{
				in = parent.getContentResolver().openInputStream(uri);
			}
			else
			{
				Log.i("service", "try open connection");
				con = new URL(info.getUri()).openConnection();
				con.setConnectTimeout(10000);
				Log.i("service", "connection opened");
				in = con.getInputStream();
				String disp = con.getHeaderField("content-disposition");
				if (disp != null)
				{
					Log.i("ConnHeaders", "disp: " + disp);
					int index = disp.indexOf("filename=\"");
					if (index != -1)
					{
						// Worked example: for attachment; filename="a.torrent"; size=9 the
						// remainder is a.torrent"; size=9, the quote is at 9 and the semicolon at
						// 10, so the name is cut at 9 to a.torrent.
						fileName = disp.substring(index + "filename=\"".length());
						int quote = fileName.indexOf('"');
						int semicolon = fileName.indexOf(';');

						if (quote != -1 || semicolon != -1)
						{
							int end;
							if (quote == -1 || semicolon == -1)
							{
								end = (quote != -1 ? quote : semicolon);
							}
							else
							{
								end = Math.min(quote, semicolon);
							}
							fileName = fileName.substring(0, end);
						}
						Log.i("ConnHeaders", "fname: " + fileName);
						// keep only a plain file name from the server's header
						String baseName = new File(fileName).getName();
						// File.getName drops any directory part, so ../x/b.torrent becomes
						// b.torrent; an empty, "." or ".." result falls back to the id-based name,
						// keeping the copy inside the storage root.
						if (baseName.length() == 0 || baseName.equals(".") || baseName.equals(".."))
						{
							fileName = info.getIdText() + ".torrent";
						}
						else
						{
							fileName = baseName;
						}
					}
				}
			}
			if (in != null)
			{
				StreamByteSource channel = new StreamByteSource(in);
				try
				{
					torrent = cacheTorrent(info, fileName, channel);
				}
				finally
				{
					in.close();
				}
			}
		}
		Log.i("service", "done cache");
		return torrent;
	}

	/**
	 * Returns null without writing when external storage is not mounted, and deletes the file and
	 * returns null when the source yields zero bytes. A ByteChannel gives its data either as one
	 * array from read(), or, when read() is null, through write(buffer) calls that fill the buffer
	 * until they return -1. An existing file of the same name is overwritten.
	 */
	public static CachedTorrent cacheTorrent(DownloadInfo info, String fileName, ByteChannel byteSource) throws IOException
	{
		CachedTorrent torrent = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Log.i("service", "create file");
			File cached = new File(DeviceUtils.getStorageRoot(), fileName);
			Log.i("metainfo", "caching, abs path: " + cached.getAbsolutePath());
			cached.createNewFile();
			Log.i("service", "file created");
			FileOutputStream fOut = new FileOutputStream(cached);
			long length;
			// In the array case read() is called up to three times, so the channel must return the
			// same array on each call.
			if (byteSource.read() == null)
			{
				byte[] buffer = new byte[16384];
				length = 0;
				int read;
				while ((read = byteSource.write(buffer)) != -1)
				{
					fOut.write(buffer, 0, read);
					length += read;
				}
			}
			else
			{
				fOut.write(byteSource.read());
				length = byteSource.read().length;
			}
			fOut.close();
			if (length == 0)
			{
				Log.i("metainfo", "unable cache, remove: " + cached.getAbsolutePath());
				cached.delete();
			}
			else
			{
				// The torrent is built from the written file rather than the source, and
				// cachedPath then names that file.
				FileInputStream fIn = new FileInputStream(cached);
				try
				{
					torrent = new CachedTorrent(info, fIn);
				}
				finally
				{
					fIn.close();
				}
				torrent.setCachedPath(cached.getAbsolutePath());
			}
		}
		return torrent;
	}

	public String getDestinationFolder()
	{
		return destinationFolder;
	}

	public String getUri()
	{
		return uri;
	}

	public int getTorrentId()
	{
		return torrentId;
	}

	public long getUploadedBytes()
	{
		return uploadedBytes;
	}

	public long getDownloaded()
	{
		return downloaded;
	}

	public void setDestinationFolder(String destinationFolder)
	{
		this.destinationFolder = destinationFolder;
	}

	public void setDownloaded(long totalSize)
	{
		downloaded = totalSize;
	}

	private long uploadedBytes;
	private long downloaded;
	private final String uri;
	private final int torrentId;
	private String cachedPath;
	private String handle;
	private String destinationFolder;

	public void applyFileStack(DownloadInfo.FileInfoStack fileSelection)
	{
		getInfo().selectFiles(fileSelection);
	}
}
