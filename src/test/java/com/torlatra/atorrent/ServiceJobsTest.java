/*
 * Drives a running TorrentService through the same channels the app uses: preference writes,
 * system broadcasts, raw messages from MainView's bound client, and a full stop and restart. The
 * app, service and storage fields come from ScreensTestBase, and takeTheClient picks up the
 * preferences and client before each test. Each step changes one input, lets the looper and the
 * service's timers run with Host.run, and then checks the service, the notices or the download it
 * holds. The restart test replaces the service field, so download(id) reads from the new service
 * afterwards.
 */
package com.torlatra.atorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.ClientService.PeerSourceCountsClient;
import com.torlatra.atorrent.ClientService.TorrentClient;
import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.TorrentDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The service's jobs run as the app joins them: TorrentService created as Android would, MainView's
 * TorrentClient bound to it, downloads added through AddDownloadView as the user adds them, and
 * the native library working on this machine only (no DHT, LSD, UPnP or NAT-PMP).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends ScreensTestBase {
    /**
     * Written with commit(), which stores synchronously, so the service's listener sees each
     * change before the following Host.run.
     */
    SharedPreferences prefs;
    TorrentClient client;

    @Before
    public void takeTheClient() {
        prefs = MainView.getPrefs(app);
        client = MainView.instance.clientService;
    }

    /** A single-file torrent whose data is not there yet. */
    int addSingle(String name) throws Exception {
        // Only the torrent describing these bytes is written; the data itself is never put in the
        // folder, so the download starts with nothing on disk.
        byte[] content = randomBytes(40000);
        // Each name gets its own folder, so two downloads in one test never share a file.
        File folder = new File(storage, "dl-" + name);
        folder.mkdirs();
        // Returns the id the service gave the download, the key that download(id) and the client
        // commands take.
        return add(writeTorrent(new File(storage, name + ".torrent"), name, null, new byte[][] {content}), folder, null);
    }

    TorrentDownloader download(int id) {
        // Returns null when the service holds no download with this id, as happens after the
        // storage is unmounted.
        return service.getTorrentManager().getDownload(id);
    }

    static boolean shown(NotifyType type) {
        NotifyItemAdapter notices = MainView.getInfoAdapter();
        // A negative position means the notice is not in the adapter.
        return notices.getPosition(type) >= 0;
    }

    @Test
    public void settingsReachTheService() throws Exception {
        int id = addSingle("port.bin");

        // the settings screen asks for the DHT and LSD peer counts
        int[] counts = {-1, -1};
        // Both slots start at -1, so a callback that never fires fails the assertion instead of
        // passing as zero.
        PeerSourceCountsClient countsClient = new PeerSourceCountsClient(app, (dht, lsd) -> {
            counts[0] = dht;
            counts[1] = lsd;
        });
        Host.run(300);
        // Unbound once the answer has arrived, so the counts client does not stay bound into the
        // steps that follow.
        countsClient.unbind();
        assertArrayEquals(new int[] {0, 0}, counts);

        // a new port, as the settings screen writes it, restarts the downloads on it; the service
        // reads its port once (at start when incoming connections are on; here they are off)
        assertEquals(6881, service.getListenPort());
        // Kept so that a later, larger start time proves the download was restarted, not merely
        // left running.
        long started = download(id).getStartTime();
        prefs.edit().putString("p2p_port", "6890").commit();
        Host.run(300);
        assertEquals(6890, service.getListenPort());
        assertFalse(download(id).isStopped());
        // A strict increase: the same download object was stopped and started again on the new
        // port.
        assertTrue(download(id).getStartTime() > started);

        // a port out of range falls back to the default, in the settings and the service alike
        prefs.edit().putString("p2p_port", "80").commit();
        Host.run(300);
        // 80 is rejected, and the stored setting itself is rewritten to the default, not only the
        // value the service uses.
        assertEquals("6881", prefs.getString("p2p_port", null));
        assertEquals(6881, service.getListenPort());

        // a tracker subscription for a download whose id is also a setting code (7, the icon)
        client.sendMessage(Message.obtain(null, 4, 7, 0));
        Host.run(300);
        assertTrue(service.alwaysShowIcon);
    }

    @Test
    public void conditionsPauseTheSession() throws Exception {
        // A download must exist so that the unmount below has something to drop.
        int id = addSingle("cond.bin");

        prefs.edit().putBoolean("powerOnly", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.run(1500);
        assertTrue(service.isStopped());
        assertTrue(shown(NotifyType.NoExternalPower));
        assertEquals(R.drawable.status_paused, ongoing().icon);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.run(1500);
        assertFalse(service.isStopped());
        assertFalse(shown(NotifyType.NoExternalPower));

        // No broadcast follows; the preference change by itself makes the service check the Wi-Fi
        // condition again.
        prefs.edit().putBoolean("wifiOnly", true).commit();
        Host.run(1500);
        assertTrue(service.isStopped());
        assertTrue(shown(NotifyType.NoWifiConnection));
        // Switched back off so the connectivity step tests only the no-internet condition.
        prefs.edit().putBoolean("wifiOnly", false).commit();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(1500);
        assertTrue(shown(NotifyType.NoInternetConnection));
        assertFalse(shown(NotifyType.NoWifiConnection));
        // Without internet the ongoing icon is the warning one, not the paused one used for the
        // power condition.
        assertEquals(R.drawable.status_warning, ongoing().icon);

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        Host.run(300);
        // While the storage is unmounted the service holds no download for the id, and remounting
        // brings it back under the same id.
        assertNull(download(id));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        Host.run(300);
        assertNotNull(download(id));
    }

    @Test
    public void downloadsAreKeptAcrossRestarts() throws Exception {
        // the first file fills whole pieces, so it is complete without the second
        byte[] first = randomBytes(32768);
        File folder = new File(storage, "kept");
        // The torrent's name, pair, is its root folder, so the data goes under folder/pair/.
        write(new File(folder, "pair/first.bin"), first);
        File torrent = writeTorrent(new File(storage, "pair.torrent"), "pair", new String[] {"first.bin", "second.bin"},
                new byte[][] {first, randomBytes(20000)});
        // Selects only the first file, which the comment above shows is complete on its own.
        DownloadInfo.FileInfoStack files = new DownloadInfo.FileInfoStack(2);
        files.setPack(0, new DownloadInfo.FileInfoPack("first.bin", 32768, true));
        files.setPack(1, new DownloadInfo.FileInfoPack("second.bin", 20000, false));
        int complete = add(torrent, folder, files);
        int paused = addSingle("later.bin");
        // Command 4 with this id leaves the download paused, which is what the checks after the
        // restart expect.
        client.sendIdsCommand(4, new int[] {paused});
        Host.waitFor("completion", 20000, () -> download(complete).isScanned());
        Host.run(1000);

        // The old service is stopped and a new one started, so the field must be reassigned before
        // download(id) is used again.
        Host.stopService(service, storage);
        service = Host.startService();
        Host.waitFor("the restore", 10000, () -> service.restored);

        TorrentDownloader pair = download(complete);
        // The destination is restored with a trailing separator added to the folder path.
        assertEquals(folder.getPath() + "/", pair.getTorrent().getDestinationFolder());
        assertTrue(pair.getTorrent().getInfo().getFile(0).isSelected());
        assertFalse(pair.getTorrent().getInfo().getFile(1).isSelected());
        // 32768 is the length of the first file alone, since the unselected second file adds
        // nothing.
        assertEquals(32768, pair.getTorrent().getDownloaded());
        assertTrue(pair.isScanned());
        assertFalse(pair.isPaused());

        TorrentDownloader later = download(paused);
        assertTrue(later.isPaused());
        assertTrue(later.getElapsedTime() >= 1000);
        assertEquals(0, later.getTorrent().getDownloaded());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutorun() {
        // Cleared so the checks see only what the boot receiver starts.
        shadowOf(app).clearStartedServices();
        prefs.edit().putBoolean("autorun", false).commit();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        // Set first so the second boot can show that autorun clears the force-exit flag.
        MainView.setForceExit(app, true);
        prefs.edit().putBoolean("autorun", true).commit();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(new ComponentName(app, TorrentService.class), shadowOf(app).getNextStartedService().getComponent());
        assertFalse(MainView.isForceExit(app));
    }
}
