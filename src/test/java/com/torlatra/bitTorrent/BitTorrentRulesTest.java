/*
 * Checks the parsing rules that downloads depend on: the bencoding reader on nested values, broken
 * input and wrong-kind access; the info hash taken from the info dictionary's raw bytes, including
 * short reads and piece skipping; the torrent meta-info for single-file and multi-file torrents
 * with file selection; a DownloadInfo round trip through a Parcel; peer and seed counts; and a
 * copy that stops at a read error. Torrents are built with TestTorrent and loaded from byte
 * streams.
 */
package com.torlatra.bitTorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Parcel;

import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BEncodingReader;
import com.torlatra.bitTorrent.BEncoding.BEncodingValue;
import com.torlatra.bitTorrent.MetaInfo.TorrentMetaInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/** The rules the downloads rest on: bencoding, meta-info, the parcel. */
@RunWith(RobolectricTestRunner.class)
public class BitTorrentRulesTest {

    private static BEncodingReader reader(String text) {
        // The text is read as US-ASCII bytes, so every character is exactly one input byte.
        return new BEncodingReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), true, 0);
    }

    @Test
    public void bencodingParsesNestedValuesAndHashesTheInfoDictionary() throws Exception {
        // Decodes to a = -42, info = {x: ["abc", 7]} and z = the empty string.
        BEncodingReader reader = reader("d1:ai-42e4:infod1:xl3:abci7eee1:z0:e");
        Map<String, BEncodingValue> map = reader.parse().getMap();
        assertEquals(-42, map.get("a").getInt());
        assertEquals("abc", map.get("info").getMap().get("x").getList().get(0).getString());
        assertEquals(7L, map.get("info").getMap().get("x").getList().get(1).getLong());
        assertEquals("", map.get("z").getString());
        // The hash covers exactly the bytes of the info value as they appear in the input, which
        // shows the reader hashes the raw bytes rather than a re-encoding.
        byte[] expected = MessageDigest.getInstance("SHA-1")
                .digest("d1:xl3:abci7eee".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(expected, reader.getInfoHash());
    }

    @Test
    public void bencodingRejectsBrokenInput() throws Exception {
        // The cases are: empty input, an unclosed dictionary, a string shorter than its length, an
        // integer with no end, a non-digit integer, a negative string length, and a thirteen-digit
        // length.
        for (String broken : new String[] {"", "d1:ai1e", "5:ab", "i12", "ixe", "d1:a-1:xe", "1234567890123:x"}) {
            try {
                reader(broken).parse();
                fail("accepted " + broken);
            } catch (BEncodingException expected) {
            }
        }
        // a value of the wrong kind is reported, not cast
        try {
            reader("i1e").parse().getString();
            fail();
        } catch (BEncodingException expected) {
        }
        // a torrent with no info dictionary is refused, not loaded without files
        for (String broken : new String[] {"d4:infoi1ee", "d1:ai1ee"}) {
            try {
                // Each case is a dictionary whose info entry is missing or is not a dictionary.
                load(broken.getBytes(StandardCharsets.US_ASCII));
                fail("accepted " + broken);
            } catch (BEncodingException expected) {
            }
        }
    }

    private static TorrentSource load(byte[] torrent) throws Exception {
        // Reads the torrent from memory, with null as the first argument.
        return new TorrentSource(null, new ByteArrayInputStream(torrent));
    }

    @Test
    public void metaInfoOfSingleAndMultiFileTorrents() throws Exception {
        TorrentSource single = load(TestTorrent.build("one.bin", new byte[][] {new byte[20000]}));
        TorrentMetaInfo info = single.getInfo();
        // A single-file torrent has no name in its info, and toString falls back to the file's
        // name.
        assertNull(info.getName());
        assertEquals("one.bin", single.toString());
        assertEquals(1, info.getFileCount());
        assertEquals(20000, info.getTotalLength());
        // 20000 bytes in two pieces means the piece length L satisfies 10000 ≤ L < 20000.
        assertEquals(2, info.getPieceCount());
        assertEquals("test", single.getComment());
        // The creation date, stored in seconds, comes back in milliseconds.
        assertEquals(1700000000000L, single.getCreationDate().getTime());

        byte[] torrent = TestTorrent.build("dir", new byte[][] {new byte[100], new byte[300]}, "a.txt", "sub/b.txt");
        TorrentSource multi = load(torrent);
        info = multi.getInfo();
        assertEquals("dir", info.getName());
        assertEquals(2, info.getFileCount());
        assertEquals("sub/", info.getFile(1).getDirPath());
        assertEquals("sub/b.txt", info.getFile(1).getFullPath());
        assertEquals(400, info.getTotalLength());
        // With nothing deselected, the selected length equals the total, 100 + 300.
        assertEquals(400, info.getSelectedLength());
        // the info hash is the SHA-1 of the bencoded info dictionary as it stands in the file
        String text = new String(torrent, StandardCharsets.ISO_8859_1);
        // +6 skips past the "4:info" key, and dropping the last character removes the outer
        // dictionary's end, which works only because info is its last entry.
        int start = text.indexOf("4:info") + 6;
        byte[] infoBytes = text.substring(start, text.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(infoBytes), multi.getInfoHash());
        // skipping the pieces hashes them all the same, from a stream that gives 10 bytes a read too
        BEncodingReader skipping = new BEncodingReader(new ByteArrayInputStream(torrent) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Reads are capped at 10 bytes, so tokens are split across reads.
                return super.read(b, off, Math.min(len, 10));
            }
        }, true, 0, true);
        skipping.parse();
        assertArrayEquals(multi.getInfoHash(), skipping.getInfoHash());

        info.getFile(0).setSelected(false);
        // refresh recomputes the selected totals after the flag changes.
        info.refresh();
        assertEquals(300, info.getSelectedLength());
        assertEquals(1, info.getSelectedCount());
        // One character per file, 1 for selected, so a.txt off and sub/b.txt on gives "01".
        assertEquals("01", info.getFileSelection().encode());
    }

    @Test
    public void downloadInfoParcelRoundTrip() throws Exception {
        TorrentSource source = load(TestTorrent.build("dir", new byte[][] {new byte[100], new byte[300]}, "a.txt", "b.txt"));
        source.getInfo().getFile(1).setSelected(false);
        DownloadInfo info = new DownloadInfo(source, "file:///x/dir.torrent");
        info.setDestinationFolder("/dl/");
        info.setChecked(true);
        // Only a.txt (100 bytes) is selected, so progress 0.5 gives 50 bytes downloaded, as
        // checked after the round trip.
        info.updateProgress(0.5f, 10);

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at what was just written.
        parcel.setDataPosition(0);
        DownloadInfo back = (DownloadInfo) DownloadInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(info.getTorrentId(), back.getTorrentId());
        assertEquals("file:///x/dir.torrent", back.getUri());
        assertEquals("dir", back.getName());
        assertEquals("/dl/", back.getDestinationFolder());
        assertTrue(back.isChecked());
        assertEquals(100, back.getTotalSize());
        assertEquals(50, back.getBytesDownloaded());
        assertEquals(2, back.getFiles().getPackCount());
        assertEquals("b.txt", back.getFiles().getPack(1).getPath());
        assertFalse(back.getFiles().getPack(1).isSelected());
        // The root path is the destination folder, then the torrent's name, then a separator.
        assertEquals("/dl/dir/", back.getRootPath());
    }

    @Test
    public void peerAndSeedCountsStillChangeAfterANegativeOne() {
        DownloadInfo info = new DownloadInfo(1);
        info.setPeerCounts(3, -1);
        info.setSeedCounts(3, -1);
        // After a -1, later calls still change the counts, and the getters return the second
        // argument (9 and 4).
        info.setPeerCounts(2, 9);
        info.setSeedCounts(1, 4);
        assertEquals(9, info.getPeersCount());
        assertEquals(4, info.getSeedsCount());
    }

    @Test
    public void aReadErrorEndsTheCopyOfAFetchedTorrent() throws Exception {
        // Marks external storage as mounted before the torrent is cached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] torrent = TestTorrent.build("one.bin", new byte[][] {new byte[100]});
        InputStream dropped = new InputStream() {
            int reads;

            @Override
            public int read() {
                // A single-byte read fails the test, so only bulk reads are allowed.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // The first read gives 100 bytes, the second fails, and any third read means the
                // copy went on after the error.
                if (++reads == 1) {
                    System.arraycopy(torrent, 0, b, off, 100);
                    return 100;
                }
                if (reads == 2)
                    throw new IOException("connection reset");
                throw new AssertionError("read on after the error");
            }
        };
        try {
            // The read error comes out of cacheTorrent as a BEncodingException.
            CachedTorrent.cacheTorrent(new DownloadInfo("http://127.0.0.1:9/x.torrent", 1), "x.torrent",
                    new StreamByteSource(dropped));
            fail();
        } catch (BEncodingException expected) {
        }
    }
}
