/*
 * Builds bencoded .torrent meta-info in memory for tests and saves it to disk. build puts the info
 * and root dictionaries in TreeMaps so that bencode writes their keys in sorted order. It joins
 * all contents into one byte stream and hashes that stream in fixed-size pieces. It then wraps
 * info in the root dictionary and serializes the whole tree. write creates any missing parent
 * directories before it stores the bytes.
 */
package com.torlatra.bitTorrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes .torrent files for the tests: bencoded meta-info with real SHA-1 piece hashes over the
 * given contents, and a tracker on 127.0.0.1 that nothing answers.
 */
public final class TestTorrent {
    /**
     * Piece size in bytes, used both as the "piece length" value and as the step of the hashing
     * loop.
     */
    static final int PIECE = 16384;

    private TestTorrent() {
    }

    /**
     * With no paths a single-file torrent named name; otherwise a folder name holding one file per
     * path ("a/b.bin" gives the path list [a, b.bin]).
     */
    public static byte[] build(String name, byte[][] contents, String... paths) throws Exception {
        Map<String, Object> info = new TreeMap<>();
        // Contents are joined end to end, so the piece boundaries run across file boundaries.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] content : contents)
            all.write(content);
        info.put("name", name);
        info.put("piece length", (long) PIECE);
        if (paths.length == 0) {
            info.put("length", (long) contents[0].length);
        } else {
            List<Object> files = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                Map<String, Object> file = new TreeMap<>();
                file.put("length", (long) contents[i].length);
                List<Object> path = new ArrayList<>();
                for (String part : paths[i].split("/"))
                    path.add(part);
                file.put("path", path);
                files.add(file);
            }
            info.put("files", files);
        }
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // For 40000 bytes, pieces start at 0, 16384 and 32768, the last piece is 7232 bytes long,
        // and the "pieces" string is 3 × 20 = 60 bytes.
        for (int at = 0; at < data.length; at += PIECE) {
            // A fresh digest for each piece keeps each 20-byte hash limited to that piece's bytes.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(data, at, Math.min(PIECE, data.length - at));
            pieces.write(sha.digest());
        }
        info.put("pieces", pieces.toByteArray());
        Map<String, Object> root = new TreeMap<>();
        root.put("announce", "http://127.0.0.1:9/announce");
        root.put("comment", "test");
        root.put("creation date", 1700000000L);
        root.put("info", info);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bencode(root, out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] bytes) throws IOException {
        // Creating the parent directories first lets the test write into a directory that does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static void bencode(Object value, ByteArrayOutputStream out) throws IOException {
        if (value instanceof String) {
            // Strings become UTF-8 bytes, so the length prefix counts bytes rather than chars: "é"
            // is written as 2: followed by its two bytes.
            value = ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.write((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        } else if (value instanceof Long) {
            // A Long is written in decimal between i and e, so 16384 becomes i16384e.
            out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<Object>) value)
                bencode(item, out);
            out.write('e');
        } else {
            // Any other value is written as a dictionary, and its keys appear in the map's
            // iteration order.
            out.write('d');
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                bencode(entry.getKey(), out);
                bencode(entry.getValue(), out);
            }
            out.write('e');
        }
    }
}
