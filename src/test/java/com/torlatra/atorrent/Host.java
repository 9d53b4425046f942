package com.torlatra.atorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;

import com.torlatra.atorrent.ClientService.TorrentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: a device on mains power with its storage
 * mounted (with its real free space) and a media provider, TorrentService created as Android would with its binder served to
 * bindService, and the main looper delivering what the service's timer threads post. The session
 * stays on this machine: UPnP, NAT-PMP, LSD, DHT and incoming connections are off.
 */
public final class Host {

    private Host() {
    }

    /** The system's media provider, as far as MediaScannerConnection needs it: it notes each scan. */
    public static class MediaProvider extends ContentProvider {
        public static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static TorrentService startService() {
        Application application = RuntimeEnvironment.getApplication();
        MainView.getPrefs(application).edit().putBoolean("upnp", false).putBoolean("natpmp", false)
                .putBoolean("lsd", false).putBoolean("useDht", false)
                .putBoolean("enableIncomingConnections", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The disk's real free space; Robolectric reports none unless told.
        File storage = Environment.getExternalStorageDirectory();
        int free = (int) Math.min(storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE / 2);
        ShadowStatFs.registerStats(storage, free * 2, free, free);
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        TorrentService service = Robolectric.buildService(TorrentService.class).create().get();
        Intent intent = new Intent(application, TorrentService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TorrentService.class), service.onBind(intent));
        return service;
    }

    /** Ends the service as Android would; Robolectric's Debug refuses to stop a trace it never started. */
    public static void stopService(TorrentService service, File folder) {
        Debug.startMethodTracing(new File(folder, "trace").getPath());
        service.onDestroy();
    }

    /** Runs the app until the condition holds; fails when it does not within the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            run(100);
        }
    }

    /** Idles the main looper again and again for the given time while other threads run. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // the flag is cleared; keep serving the looper until the time is up
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
