/*
 * Checks the utility rules one at a time: magnet link parsing and rejection, the id list and
 * per-id values kept in SharedPreferences, recursive deletion of a plain file, and the size and
 * duration texts. Each test builds its input directly and needs no service, only the application
 * context for preferences and string resources.
 */
package com.torlatra.atorrent.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.brute.torrentolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules of magnet links, the saved download records, deleting files and the size and duration texts. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    /**
     * Forty hex digits (20 bytes) with an upper-case tail, so the parse must accept either case.
     */
    static final String HASH = "0123456789abcdef0123456789ABCDEF01234567";

    @Test
    public void magnetLinkParsesHashNameAndTrackers() {
        // The name uses both %20 and + for spaces; one tracker is percent-encoded and one is
        // plain.
        String uri = "magnet:?xt=urn:btih:" + HASH + "&dn=My%20File+x&tr=udp%3A%2F%2F127.0.0.1%3A1&tr=http://127.0.0.1/a";
        MagnetLink link = new MagnetLink(uri);
        // getUri returns the link exactly as it was given.
        assertEquals(uri, link.getUri());
        assertEquals(20, link.getInfoHash().length);
        // The expected bytes come from the lower-cased hash, so both cases decode to the same
        // bytes.
        assertArrayEquals(DeviceUtils.hexToBytes(HASH.toLowerCase()), link.getInfoHash());
        assertEquals("My File x", link.getDisplayName());
        // Both trackers come back decoded, in the order they appear in the link.
        assertTrue(link.toString().endsWith("[udp://127.0.0.1:1, http://127.0.0.1/a]"));
        assertEquals("unknown", new MagnetLink("magnet:?xt=urn:btih:" + HASH).getDisplayName());

        assertTrue(MagnetLink.isMagnetLink(uri));
        // The magnet: prefix is matched case-sensitively.
        assertFalse(MagnetLink.isMagnetLink("MAGNET:?xt"));
        assertFalse(MagnetLink.isMagnetLink(null));
        // The cases are a wrong scheme, no xt, a hash that is too short, and a urn other than
        // btih.
        for (String bad : new String[] {"http://x/?xt=urn:btih:" + HASH, "magnet:?dn=x",
                "magnet:?xt=urn:btih:0123", "magnet:?xt=urn:sha1:" + HASH}) {
            try {
                new MagnetLink(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void preferenceKeysKeepTheIdListAndRemoveAllOfARecord() {
        // A separate preferences file keeps this test off the app's own records.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keys", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The duplicate 5 is stored once, in first-added order; 125 contains both 12 and 5, which
        // checks that removing 12 leaves it alone.
        for (String id : new String[] {"5", "12", "5", "125"}) {
            PreferenceKeys.addKey(prefs, editor, id);
            PreferenceKeys.putString(editor, id, "name", "n" + id);
            PreferenceKeys.putLong(editor, id, "paused", 1);
            editor.commit();
        }
        assertArrayEquals(new String[] {"5", "12", "125"}, PreferenceKeys.getKeys(prefs));

        PreferenceKeys.removeKey(prefs, editor, 12);
        editor.commit();
        assertArrayEquals(new String[] {"5", "125"}, PreferenceKeys.getKeys(prefs));
        // After removal every value under 12 reads as the default: null for strings, 0 for longs.
        assertNull(PreferenceKeys.getString(prefs, "12", "name"));
        assertEquals(0, PreferenceKeys.getLong(prefs, "12", "paused"));
        assertEquals("n125", PreferenceKeys.getString(prefs, "125", "name"));
        assertEquals(1, PreferenceKeys.getLong(prefs, "5", "paused"));

        PreferenceKeys.clearKeys(editor);
        assertEquals(0, PreferenceKeys.getKeys(prefs).length);
    }

    @Test
    public void deleteRecursiveTakesAPlainFile() throws Exception {
        File file = File.createTempFile("plain", ".bin");
        assertTrue(DeviceUtils.deleteRecursive(file, true));
        assertFalse(file.exists());
    }

    @Test
    public void byteSizeTexts() {
        // 1000 is below 1024 and stays in bytes; 2048/1024 = 2 gives "2.00 KB"; 15872/1024 = 15.5
        // gives "15.5 KB"; 153600/1024 = 150 gives "150 KB", so three digits are kept in each
        // case.
        assertEquals("1000 B", ByteSize.of(1000, 3).format());
        assertEquals("2.00 KB", ByteSize.of(2048, 3).format());
        assertEquals("1.50 MB", ByteSize.of(1536 * 1024, 3).format());
        assertEquals("15.5 KB", ByteSize.of(15872, 3).format());
        assertEquals("150 KB", ByteSize.of(153600, 3).format());
        // A negative size prints as "0".
        assertEquals("0", ByteSize.of(-5, 3).format());
        // the exact form divides exactly exponent times, whatever the size
        assertEquals(0, ByteSize.ofExact(1023, 1).getWhole());
        // 1536/1024 = 1.5, printed with two decimals as "1.50".
        assertEquals("1.50", ByteSize.ofExact(1536, 1).formatNumber());
        assertEquals("KB", ByteSize.unitName(1));
    }

    @Test
    public void durationTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // The unit texts come from resources, so the checks hold whatever those strings are.
        String s = context.getString(R.string.second_literal), m = context.getString(R.string.minute_literal),
                h = context.getString(R.string.hour_literal), d = context.getString(R.string.day_literal),
                mo = context.getString(R.string.month_literal), y = context.getString(R.string.year_literal);
        assertEquals("59" + s, new DurationFormatter(context, 59).format(false));
        // The rough form shows anything under a minute as "< 1" minute.
        assertEquals("< 1 " + m, new DurationFormatter(context, 59).format(true));
        // 125 = 2×60 + 5, padded to two digits in the exact form; the rough form keeps only the 2
        // minutes.
        assertEquals("02" + m + " 05" + s, new DurationFormatter(context, 125).format(false));
        assertEquals("2" + m, new DurationFormatter(context, 125).format(true));
        // 3570 s is 59.5 minutes, which rounds to 60 and carries over into one hour and 00
        // minutes.
        assertEquals("1" + h + " 00" + m, new DurationFormatter(context, 3570).format(false));
        // 90061 = 86400 + 3600 + 61; only days and hours are shown, and the minute is dropped.
        assertEquals("1" + d + " 1" + h, new DurationFormatter(context, 90061).format(false));
        // 65 days reads as two months and 5 days, which is 30-day months.
        assertEquals("2" + mo + " 5" + d, new DurationFormatter(context, 65L * 86400).format(false));
        assertEquals("1" + y + " 1" + mo, new DurationFormatter(context, 390L * 86400).format(false));
    }
}
