package com.torlatra.atorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.sun.net.httpserver.HttpServer;
import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.TestTorrent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.function.Predicate;

/**
 * What the app's job tests share: the host (Host's TorrentService, MainView, storage with its real
 * free space), the user's moves, and test data (.torrent files, a loopback web server).
 */
public abstract class ScreensTestBase {

    Application app;
    TorrentService service;
    MainView main;
    File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.startService();
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "Download").mkdirs();
        main = Robolectric.buildActivity(MainView.class).setup().get();
        Host.run(300);
    }

    @After
    public void tearDown() {
        if (service != null) {
            Host.stopService(service, storage);
        }
    }

    // ---- the user's moves ----

    static AddDownloadView openAdd(Uri uri) {
        AddDownloadView view = Robolectric.buildActivity(AddDownloadView.class, new Intent(Intent.ACTION_VIEW, uri,
                RuntimeEnvironment.getApplication(), AddDownloadView.class)).setup().get();
        Host.run(1000);
        return view;
    }

    /**
     * Adds through AddDownloadView: the folder as FileDialog returns it, the files (unless null) as
     * FilesListActivity does; waits for the download's row and gives its id.
     */
    public static int add(File torrent, File folder, DownloadInfo.FileInfoStack files) {
        AddDownloadView view = openAdd(Uri.fromFile(torrent));
        view.findViewById(R.id.destination_change_button).performClick();
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent,
                AddDownloadView.destinationRequestCode, new Intent().putExtra("path", folder.getPath()));
        if (files != null) {
            view.findViewById(R.id.content_open).performClick();
            shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent,
                    android.app.Activity.RESULT_OK, new Intent().putExtra("files", files));
        }
        view.findViewById(R.id.download).performClick();
        int id = view.getDownloadId();
        Host.waitFor("the download", 10000, () -> MainView.getAllAdapter().findById(id) != null);
        Host.run(200);
        return id;
    }

    /** Hands the .torrent to AddDownloadView and presses "Download", as a user does; the download's id. */
    int add(File torrent) {
        AddDownloadView view = openAdd(Uri.fromFile(torrent));
        view.findViewById(R.id.download).performClick();
        Host.run(1000);
        return view.getDownloadId();
    }

    /** Adds the .torrent whose data is in place and waits until its row shows the first file complete. */
    DownloadInfo addComplete(File torrent) {
        int id = add(torrent);
        Host.waitFor("the data checked complete", 10000, () -> MainView.getAllAdapter().findById(id) != null
                && MainView.getAllAdapter().findById(id).isFileComplete(0));
        return MainView.getAllAdapter().findById(id);
    }

    /** The service's ongoing status-bar notification. */
    public static Notification ongoing() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78428);
    }

    /** The next activity that main started whose intent matches, letting the looper and the threads run. */
    IntentForResult started(Predicate<Intent> wanted) {
        for (int i = 0; i < 30; i++) {
            Host.run(100);
            for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                if (wanted.test(next.intent)) {
                    return next;
                }
            }
        }
        return null;
    }

    static Predicate<Intent> of(Class<?> activity) {
        return intent -> intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    /** DownloadDetailsActivity for a download, and the intent its tabs get. */
    class DetailsHost {
        final DownloadDetailsActivity details;
        final Intent tab;

        DetailsHost(DownloadInfo info) {
            details = Robolectric.buildActivity(DownloadDetailsActivity.class,
                    new Intent(app, DownloadDetailsActivity.class).putExtra("download_info", info)).setup().get();
            tab = new Intent().putExtra("downloadInfo", info);
        }
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int position(DirectoryListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(PreferenceView settings, String key) {
        Preference preference = settings.findPreference(key);
        PreferenceScreen root = settings.getPreferenceScreen();
        ListView list = settings.getListView();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == preference) {
                try {
                    root.onItemClick(list, null, i, i);
                } catch (NullPointerException e) {
                    // Robolectric: an EditTextPreference's dialog, once shown, has no insets
                    // controller to raise the keyboard with; Android goes on to the click listener.
                    if (!(preference instanceof EditTextPreference)) {
                        throw e;
                    }
                    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
                }
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    static void fling(DownloadDetailsActivity details, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        android.view.View content = details.findViewById(android.R.id.tabcontent);
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0);
        details.getSwipeDetector().onTouch(content, down);
        details.getSwipeDetector().onTouch(content, move);
        details.getSwipeDetector().onTouch(content, up);
    }

    // ---- test data: .torrent files and a loopback web server ----

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    static void write(File file, byte[] bytes) throws IOException {
        TestTorrent.write(file, bytes);
    }

    static File writeTorrent(File file, String name, String[] paths, byte[][] contents) throws Exception {
        return TestTorrent.write(file, torrentBytes(name, paths, contents));
    }

    /** A .torrent (single file when paths is null) whose piece hashes fit the given contents. */
    static byte[] torrentBytes(String name, String[] paths, byte[][] contents) throws Exception {
        return TestTorrent.build(name, contents, paths == null ? new String[0] : paths);
    }

    /** Serves the bytes at every path on 127.0.0.1 until stopped. */
    static HttpServer serve(byte[] bytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
