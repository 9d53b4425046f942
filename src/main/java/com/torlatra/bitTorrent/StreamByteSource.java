package com.torlatra.bitTorrent;

import com.torlatra.atorrent.utils.ByteChannel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts an InputStream to ByteChannel. read() returns null, so cacheTorrent copies in chunks.
 */
class StreamByteSource implements ByteChannel
{
	InputStream stream;

	StreamByteSource(InputStream stream)
	{
		this.stream = stream;
	}

	@Override
	public int write(byte[] buffer)
	{
		int read = 0;
		try
		{
			// Returns -1 at end of stream. An IOException is logged and reported as -1 too, so the
			// copy stops there.
			read = stream.read(buffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			read = -1;
		}
		return read;
	}

	@Override
	public byte[] read()
	{
		return null;
	}

}
