package com.torlatra.atorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.ClientService.ProgressClient;
import com.torlatra.atorrent.ClientService.SettingsClient;
import com.torlatra.atorrent.ClientService.TorrentClient;
import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.TestTorrent;
import com.torlatra.bitTorrent.TorrentDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The service's jobs run as the app joins them: TorrentService created as Android would, MainView's
 * TorrentClient bound to it, downloads added through a SettingsClient as the add dialog does, and
 * the native library working on this machine only (no tracker, no DHT, LSD, UPnP or NAT-PMP).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    SharedPreferences prefs;
    TorrentService service;
    ActivityController<MainView> main;
    TorrentClient client;

    /** The add dialog's side of SettingsClient. */
    static class Offer implements DownloadListener {
        final int id;
        final String uri;
        DownloadInfo offered;

        Offer(int id, String uri) {
            this.id = id;
            this.uri = uri;
        }

        public void addDownload(DownloadInfo download) {
            offered = download;
        }

        public void removeDownload(DownloadInfo download) {
        }

        public void removeById(int downloadId) {
        }

        public int getDownloadId() {
            return id;
        }

        public String getDownloadUri() {
            return uri;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = MainView.getPrefs(app);
        service = Host.startService();
        main = Robolectric.buildActivity(MainView.class).setup();
        Host.run(300);
        client = MainView.instance.clientService;
    }

    @After
    public void tearDown() {
        if (main != null)
            main.pause().stop().destroy();
        Host.stopService(service, tmp.getRoot());
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Host.run(100);
        }
    }

    static byte[] data(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** What the add dialog does: ask for the offer, then proceed into the folder. */
    int add(int id, File torrent, File folder, DownloadInfo.FileInfoStack files) {
        Offer offer = new Offer(id, Uri.fromFile(torrent).toString());
        SettingsClient settings = new SettingsClient(app, offer);
        waitFor("the offer", 10000, () -> offer.offered != null);
        settings.sendProceed(folder.getPath() + "/", files);
        waitFor("the download", 10000, () -> service.getTorrentManager().getDownload(id) != null);
        settings.unbind();
        Host.run(200);
        return id;
    }

    /** A single-file torrent whose data is in place (complete) or not. */
    int addSingle(int id, String name, boolean dataInPlace) throws Exception {
        byte[] content = data(40000);
        File folder = tmp.newFolder("dl" + id);
        if (dataInPlace)
            TestTorrent.write(new File(folder, name), content);
        File torrent = TestTorrent.write(new File(tmp.getRoot(), name + ".torrent"),
                TestTorrent.build(name, new byte[][] {content}));
        return add(id, torrent, folder, null);
    }

    TorrentDownloader download(int id) {
        return service.getTorrentManager().getDownload(id);
    }

    static boolean shown(NotifyType type) {
        NotifyItemAdapter notices = MainView.getInfoAdapter();
        return notices.getPosition(type) >= 0;
    }

    Notification ongoing() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78428);
    }

    @Test
    public void downloadReportsProgressAndCompletion() throws Exception {
        int id = addSingle(1001, "done.bin", true);
        assertNotNull(client.getTorrentManager().findInfo(id));

        waitFor("completion", 20000, () -> download(id).isScanned());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(id));
        assertNotNull(ongoing());
        waitFor("the media scan", 5000, () -> Host.MediaProvider.scanned.size() == 1);
        assertTrue(Host.MediaProvider.scanned.get(0).endsWith("dl1001/done.bin"));
        assertEquals(40000, PreferenceKeys.getLong(prefs, "1001", "bytesDownloaded"));
        waitFor("the client", 5000, () -> client.getTorrentManager().getWaitingAdapter().findById(id) != null);
        assertTrue(client.getTorrentManager().findInfo(id).isComplete());
    }

    @Test
    public void pauseAndResume() throws Exception {
        int id = addSingle(1002, "wanted.bin", false);
        client.sendIdsCommand(4, new int[] {id});
        Host.run(300);
        assertTrue(download(id).isPaused());
        assertEquals(8, download(id).getState());

        client.sendIdsCommand(5, null);
        Host.run(300);
        assertFalse(download(id).isPaused());
    }

    @Test
    public void deleteWithData() throws Exception {
        int id = addSingle(1003, "gone.bin", true);
        File data = new File(download(id).getTorrent().getDestinationFolder(), "gone.bin");
        assertTrue(data.exists());

        client.sendDeleteIds(new int[] {id}, 1);
        Host.run(500);
        assertNull(download(id));
        assertFalse(data.exists());
        assertArrayEquals(new String[0], PreferenceKeys.getKeys(prefs));
        assertNull(PreferenceKeys.getString(prefs, "1003", "uri"));
    }

    @Test
    public void settingsReachTheService() throws Exception {
        int id = addSingle(1004, "port.bin", false);
        client.sendSetting(13, 100);
        client.sendSetting(14, 50);
        Host.run(200);
        // 13 is the download limit, 14 the upload limit
        assertEquals(100, service.getDownloadLimit());

        // the settings screen asks for the DHT and LSD peer counts
        int[] counts = {-1, -1};
        ProgressClient progress = new ProgressClient(app, (dht, lsd) -> {
            counts[0] = dht;
            counts[1] = lsd;
        });
        Host.run(300);
        progress.unbind();
        assertArrayEquals(new int[] {0, 0}, counts);

        long started = download(id).getStartTime();
        client.sendSetting(10, 6890);
        Host.run(300);
        assertEquals(6890, service.getListenPort());
        assertFalse(download(id).isStopped());
        assertTrue(download(id).getStartTime() > started);
    }

    @Test
    public void conditionsPauseTheSession() throws Exception {
        addSingle(1005, "cond.bin", false);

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

        client.sendSettingFlag(6, true);
        Host.run(1500);
        assertTrue(service.isStopped());
        assertTrue(shown(NotifyType.NoWifiConnection));
        client.sendSettingFlag(6, false);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(1500);
        assertTrue(shown(NotifyType.NoInternetConnection));
        assertFalse(shown(NotifyType.NoWifiConnection));
        assertEquals(R.drawable.status_warning, ongoing().icon);

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        Host.run(300);
        assertNull(download(1005));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        Host.run(300);
        assertNotNull(download(1005));
    }

    @Test
    public void downloadsAreKeptAcrossRestarts() throws Exception {
        // the first file fills whole pieces, so it is complete without the second
        byte[] first = data(32768);
        File folder = tmp.newFolder("kept");
        TestTorrent.write(new File(folder, "pair/first.bin"), first);
        File torrent = TestTorrent.write(new File(tmp.getRoot(), "pair.torrent"),
                TestTorrent.build("pair", new byte[][] {first, data(20000)}, "first.bin", "second.bin"));
        DownloadInfo.FileInfoStack files = new DownloadInfo.FileInfoStack(2);
        files.setPack(0, new DownloadInfo.FileInfoPack("first.bin", 32768, true));
        files.setPack(1, new DownloadInfo.FileInfoPack("second.bin", 20000, false));
        int complete = add(1006, torrent, folder, files);
        int paused = addSingle(1007, "later.bin", false);
        client.sendIdsCommand(4, new int[] {paused});
        waitFor("completion", 20000, () -> download(complete).isScanned());
        Host.run(1000);

        Host.stopService(service, tmp.getRoot());
        service = Host.startService();
        waitFor("the restore", 10000, () -> service.updating);

        TorrentDownloader pair = download(complete);
        assertEquals(folder.getPath() + "/", pair.getTorrent().getDestinationFolder());
        assertTrue(pair.getTorrent().getInfo().getFile(0).isSelected());
        assertFalse(pair.getTorrent().getInfo().getFile(1).isSelected());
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
        shadowOf(app).clearStartedServices();
        prefs.edit().putBoolean("autorun", false).commit();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        MainView.setForceExit(app, true);
        prefs.edit().putBoolean("autorun", true).commit();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(new ComponentName(app, TorrentService.class), shadowOf(app).getNextStartedService().getComponent());
        assertFalse(MainView.isForceExit(app));
    }
}
