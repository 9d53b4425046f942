package com.torlatra.bitTorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.AddDownloadView;
import com.torlatra.atorrent.AllListActivity;
import com.torlatra.atorrent.DownloadInfoAdapter;
import com.torlatra.atorrent.Host;
import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.ScreensTestBase;
import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.atorrent.utils.PreferenceKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The native library's jobs, through TorrentDownloader as the service drives it, and a magnet
 * link, a download and seeding, added through AddDownloadView and seen in MainView, on
 * 127.0.0.1 only: a local opentracker and an aria2c seeder or leecher, started here and killed after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    TorrentService service;
    final List<Process> processes = new ArrayList<>();
    final List<TorrentDownloader> downloads = new ArrayList<>();
    // no multiples of mktorrent's 256 KiB pieces: the left-out file shares a piece with the chosen one
    byte[] first = new byte[700_000], second = new byte[650_000];
    File seedFolder, torrentFile;
    String announce, hex;
    byte[] infoHash;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Host.startService();
        new Random().nextBytes(first);
        new Random().nextBytes(second);
        seedFolder = new File(Environment.getExternalStorageDirectory(), "seed");
        File payload = new File(seedFolder, "payload");
        payload.mkdirs();
        Files.write(new File(payload, "a.bin").toPath(), first);
        Files.write(new File(payload, "b.bin").toPath(), second);
        announce = "http://127.0.0.1:" + freePort() + "/announce";
        torrentFile = new File(tmp.getRoot(), "payload.torrent");
        assertEquals(0, start(tmp.getRoot(), "mktorrent", "-a", announce, "-o", torrentFile.getPath(),
                payload.getPath()).waitFor());
        infoHash = loadTorrent().getInfoHash();
        hex = DeviceUtils.toHex(infoHash).toLowerCase();
    }

    @After
    public void tearDown() throws Exception {
        for (TorrentDownloader download : downloads)
            download.removeTorrentAndStop();
        for (Process process : processes) {
            process.destroyForcibly();
            process.waitFor();
        }
        Host.stopService(service, tmp.getRoot());
    }

    // ---- the app seeds: a download added through AddDownloadView with its data in place is checked
    // and seeds to a local aria2c leecher, while the ongoing notification shows the upload speed ----
    @Test
    public void completeDataIsCheckedAndSeeds() throws Exception {
        TorrentDownloader restored = downloader(seedFolder);
        // a restored download that was never started is asked too, and answered harmlessly
        assertEquals(9, restored.getState());
        assertEquals(0, restored.getProgressSize());
        assertNull(restored.getFileDownloadInfo());
        assertEquals(0, restored.getPeers().length);

        startTracker();
        Robolectric.buildActivity(MainView.class).setup().get();
        TorrentDownloader download = service.getTorrentManager().getDownload(
                ScreensTestBase.add(torrentFile, seedFolder, null));
        Host.waitFor("seeding", 20000, () -> download.getState() == 5);
        assertEquals(1f, download.getProgress(), 0f);
        assertTrue(download.isComplete());
        assertArrayEquals(new long[] {first.length, second.length}, download.getFileDownloadInfo());

        // a leecher slow enough for the notification to be seen while the app uploads
        File leech = tmp.newFolder("leech");
        Process leecher = aria2c(leech, "--seed-time=0", "--max-overall-download-limit=256K");
        List<String> titles = new ArrayList<>();
        Host.waitFor("the leecher's copy", 30000, () -> {
            titles.add(text(ScreensTestBase.ongoing().contentView.apply(app, new FrameLayout(app)), R.id.title));
            return !leecher.isAlive();
        });
        assertEquals(0, leecher.exitValue());
        assertArrayEquals(first, Files.readAllBytes(new File(leech, "payload/a.bin").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(leech, "payload/b.bin").toPath()));
        assertTrue(String.join("\n", titles),
                titles.stream().anyMatch(title -> title.matches("Torrent client - \u2191 \\d+ KB/S")));
    }

    // ---- a download added through AddDownloadView (the second file left out) from the local
    // seeder: every second the All tab's row shows progress, speed, ETA and peers and the ongoing
    // notification the state and speeds; on completion the completion notification, the media
    // scan, the row in the Complete tab, and the engine's peer and tracker ----
    @Test
    public void download() throws Exception {
        // a seeder slow enough for the row to be seen mid-way (the app's own limit spares local peers)
        startTrackerAndSeeder("256K");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ListView list = Robolectric.buildActivity(AllListActivity.class).setup().get()
                .findViewById(R.id.downloads_list);
        File folder = new File(Environment.getExternalStorageDirectory(), "get");
        DownloadInfo.FileInfoStack files = new DownloadInfo.FileInfoStack(2);
        files.setPack(0, new DownloadInfo.FileInfoPack("a.bin", first.length, true));
        files.setPack(1, new DownloadInfo.FileInfoPack("b.bin", second.length, false));
        int id = ScreensTestBase.add(torrentFile, folder, files);
        TorrentDownloader download = service.getTorrentManager().getDownload(id);

        DownloadInfoAdapter all = main.clientService.getTorrentManager().getAllAdapter();
        DownloadInfoAdapter complete = main.clientService.getTorrentManager().getCompleteAdapter();
        List<Peer> peers = new ArrayList<>();
        List<String> rows = new ArrayList<>(), notices = new ArrayList<>();
        Host.waitFor("the row in the Complete tab", 30000, () -> {
            for (Peer peer : download.getPeers())
                peers.add(peer);
            View row = all.getView(all.getPosition(all.findById(id)), null, list);
            rows.add(text(row, R.id.percentComplete) + "|" + text(row, R.id.byteRate) + "|" + text(row, R.id.timeLeft)
                    + "|" + text(row, R.id.downloadStatus));
            Notification ongoing = ScreensTestBase.ongoing();
            View notice = ongoing.contentView.apply(app, new FrameLayout(app));
            notices.add(ongoing.icon + "|" + text(notice, R.id.title) + "|" + text(notice, R.id.summary));
            return complete.findById(id) != null;
        });
        // connected to the seeder, of the tracker's list, which holds the app's own address too
        String midway = "[1-9]\\d?%\\|\u2193 [\\d.]+ \\S+/S\\|\\d+[^|]*\\|Downloading from 1/[12] peers";
        assertTrue(String.join("\n", rows), rows.stream().anyMatch(row -> row.matches(midway)));
        String speeds = R.drawable.status_downloading + "\\|Torrent client - \u2193 \\d+ KB/S\\|[1-9]\\d?%.* - payload";
        assertTrue(String.join("\n", notices), notices.stream().anyMatch(notice -> notice.matches(speeds)));

        assertTrue(complete.findById(id).isComplete());
        View row = complete.getView(complete.getPosition(complete.findById(id)), null, list);
        assertEquals("Finished", text(row, R.id.downloadStatus));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download complete: payload", shadowOf(manager).getNotification(id).tickerText);
        assertEquals(first.length, PreferenceKeys.getLong(MainView.getPrefs(app), String.valueOf(id), "bytesDownloaded"));
        Host.waitFor("the media scan", 5000, () -> Host.MediaProvider.scanned.size() == 1);
        assertTrue(Host.MediaProvider.scanned.get(0).endsWith("get/payload/a.bin"));
        assertEquals(4, download.getState()); // finished: all that is wanted, not all there is
        assertArrayEquals(first, Files.readAllBytes(new File(folder, "payload/a.bin").toPath()));
        assertTrue(download.getFileDownloadInfo()[1] < second.length);
        assertEquals("127.0.0.1", peers.get(0).ip);
        assertEquals(1, peers.get(0).type & 1); // found through the tracker
        assertEquals(announce, download.getTrackers()[0].url);
    }

    // ---- a magnet link opened in AddDownloadView is added; its metadata arrives, the torrent is
    // swapped in and its files show in MainView's row ----
    @Test
    public void addMagnet() throws Exception {
        startTrackerAndSeeder("0");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        String magnet = "magnet:?xt=urn:btih:" + hex + "&dn=payload&tr=" + announce;
        AddDownloadView add = Robolectric.buildActivity(AddDownloadView.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(magnet), app, AddDownloadView.class)).setup().get();
        assertEquals("payload", ((TextView) add.findViewById(R.id.download_name)).getText().toString());
        Host.run(1000);

        add.findViewById(R.id.download).performClick();
        DownloadInfoAdapter all = main.clientService.getTorrentManager().getAllAdapter();
        Host.waitFor("the metadata", 30000, () -> all.findById(add.getDownloadId()) != null
                && all.findById(add.getDownloadId()).getFiles().getPackCount() > 0);
        DownloadInfo row = all.findById(add.getDownloadId());
        assertEquals("payload", row.getName());
        assertEquals(2, row.getFiles().getPackCount());
        assertTrue(row.getFiles().getPack(1).getPath().endsWith("b.bin"));
        assertEquals(first.length + second.length, row.getTotalSize());
        TorrentDownloader download = service.getTorrentManager().getDownload(add.getDownloadId());
        assertArrayEquals(infoHash, download.getTorrent().getInfoHash());
        assertEquals(hex, download.getTorrent().getHandle());
        Host.waitFor("seeding", 30000, () -> download.getState() == 5);
        assertArrayEquals(second, Files.readAllBytes(new File(row.getDestinationFolder(), "payload/b.bin").toPath()));
        Host.waitFor("the Seeding tab", 5000,
                () -> main.clientService.getTorrentManager().getSeedingAdapter().findById(add.getDownloadId()) != null);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    CachedTorrent loadTorrent() throws IOException {
        return CachedTorrent.loadTorrent(new DownloadInfo(Uri.fromFile(torrentFile).toString(), 5), app);
    }

    TorrentDownloader downloader(File folder) throws IOException {
        TorrentDownloader download = new TorrentDownloader(loadTorrent(), service, folder.getPath() + "/",
                null, false, 0, false);
        downloads.add(download);
        return download;
    }

    /**
     * The tracker, then aria2c seeding our torrent at most at the given rate (0: unlimited), and
     * waits for the seed's announce.
     */
    void startTrackerAndSeeder(String uploadLimit) throws Exception {
        startTracker();
        aria2c(seedFolder, "--seed-ratio=0", "-V", "--max-overall-upload-limit=" + uploadLimit);
        Host.waitFor("the seeder's announce", 20000, () -> String.valueOf(scrape()).contains("8:completei1e"));
    }

    /** opentracker on the announce URL's port, whitelisting our torrent; waits until it answers. */
    void startTracker() throws Exception {
        String port = announce.replaceAll(".*:(\\d+)/.*", "$1");
        File whitelist = new File(tmp.getRoot(), "whitelist");
        Files.write(whitelist.toPath(), (hex + "\n").getBytes(StandardCharsets.US_ASCII));
        File config = new File(tmp.getRoot(), "tracker.conf");
        Files.write(config.toPath(), ("listen.tcp_udp 127.0.0.1:" + port + "\naccess.whitelist "
                + whitelist.getPath() + "\n").getBytes(StandardCharsets.US_ASCII));
        // opentracker run as root drops to nobody, who must read the whitelist
        tmp.getRoot().setExecutable(true, false);
        whitelist.setReadable(true, false);
        start(tmp.getRoot(), "opentracker", "-f", config.getPath());
        Host.waitFor("the tracker", 20000, () -> scrape() != null);
    }

    /** aria2c with our torrent in the folder, on 127.0.0.1 with DHT, LPD and PEX off. */
    Process aria2c(File folder, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of("aria2c", "--dir=" + folder.getPath(),
                "--listen-port=" + freePort(), "--enable-dht=false", "--bt-enable-lpd=false",
                "--enable-peer-exchange=false", "--interface=127.0.0.1", torrentFile.getPath()));
        command.addAll(1, List.of(options));
        return start(tmp.getRoot(), command.toArray(new String[0]));
    }

    /** The tracker's scrape of our torrent, or null while it does not answer. */
    String scrape() {
        try (InputStream in = new URL(announce.replace("announce", "scrape") + "?info_hash="
                + URLEncoder.encode(new String(infoHash, StandardCharsets.ISO_8859_1), "ISO-8859-1")
                .replace("+", "%20")).openStream()) { // opentracker reads no '+' as a space
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
    }

    Process start(File folder, String... command) throws IOException {
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
                .redirectOutput(new File(folder, command[0] + ".log")).start();
        processes.add(process);
        return process;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
