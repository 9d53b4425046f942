package com.torlatra.atorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.SearchView;
import com.brute.torrentolite.R;
import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * MainView's jobs and the add-URL menu entry, each
 * run as a user runs it: through the real MainView, TorrentClient and TorrentService (Host); then
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewJobsTest extends ScreensTestBase {

    /** Adds a download through the add dialog, as a user does, with its data in place if asked. */
    int addDownload(String name, boolean withData) throws Exception {
        byte[] data = randomBytes(30000 + name.length());
        if (withData) {
            write(new File(storage, "Download/" + name + ".bin"), data);
        }
        return add(writeTorrent(new File(storage, name + ".torrent"), name + ".bin", null, new byte[][] {data}));
    }

    /** Ticks the row's checkbox in the all list, as a user does. */
    void tick(int id) {
        DownloadInfoAdapter all = MainView.getAllAdapter();
        for (int i = 0; i < all.getCount(); i++) {
            if (((DownloadInfo) all.getItem(i)).getTorrentId() == id) {
                all.getView(i, null, null).findViewById(R.id.selectionCheckbox).performClick();
            }
        }
    }

    /** An item of the selection's action mode, as the action bar hands it on. */
    static void action(int itemId) {
        new ActionModeCallback().onActionItemClicked(MainView.actionMode, MainView.actionModeMenu.findItem(itemId));
    }

    // ---- a new start shows the six tabs, the navigation with its counts and the service's downloads ----
    @Test
    public void start() throws Exception {
        int id = addDownload("kept", false);
        main.onDestroy();

        MainView started = Robolectric.buildActivity(MainView.class).setup().get();
        Host.run(1000);
        assertTrue(started.clientService.isBound());

        TabHost tabs = started.findViewById(R.id.tabhost);
        String[] labels = started.getResources().getStringArray(R.array.main_navigation);
        String[] tags = {"all", "downloads", "complete", "seeding", "active", "inactive"};
        for (int i = 0; i < 6; i++) {
            tabs.setCurrentTab(i);
            Host.run(50);
            assertEquals(tags[i], tabs.getCurrentTabTag());
            assertEquals(labels[i], started.navAdapter.getItem(i));
            assertEquals("the navigation follows the tab", i, started.getSupportActionBar().getSelectedNavigationIndex());
        }
        TextView count = started.navAdapter.getView(0, null, tabs).findViewById(R.id.part_quantity);
        assertEquals("1/1", count.getText().toString());

        AllListActivity all = Robolectric.buildActivity(AllListActivity.class).setup().get();
        ListView list = all.findViewById(R.id.downloads_list);
        assertEquals(id, ((DownloadInfo) list.getAdapter().getItem(0)).getTorrentId());
        ListView notices = all.findViewById(R.id.notification_stack);
        assertSame(MainView.getInfoAdapter(), notices.getAdapter());

        // a row that showed a complete download shows the ETA again for one still going
        int whole = addDownload("whole", true);
        DownloadInfoAdapter adapter = MainView.getAllAdapter();
        Host.waitFor("the data checked complete", 10000, () -> adapter.findById(whole).isComplete());
        View row = adapter.getView(adapter.getPosition(adapter.findById(whole)), null, list);
        adapter.getView(adapter.getPosition(adapter.findById(id)), row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.timeLeft).getVisibility());
    }

    // ---- start/stop the selected ones from the action mode, pause and resume all from the menu or the notice ----
    @Test
    public void pauseAndResume() throws Exception {
        int one = addDownload("one", false);
        int two = addDownload("two", false);

        tick(one);
        action(R.id.start_stop_item);
        Host.run(500);
        assertTrue(service.getTorrentManager().getDownload(one).isPaused());
        assertEquals(8, service.getTorrentManager().getDownload(one).getState());
        assertFalse(service.getTorrentManager().getDownload(two).isPaused());
        assertTrue("shown paused", MainView.getAllAdapter().findById(one).isPaused());
        assertFalse("the selection is cleared", MainView.actionModeShown);

        shadowOf(main).clickMenuItem(R.id.toggle_all_item);
        Host.run(500);
        assertTrue(service.getTorrentManager().getDownload(one).isPaused());
        assertTrue(service.getTorrentManager().getDownload(two).isPaused());

        shadowOf(main).clickMenuItem(R.id.toggle_all_item);
        Host.run(500);
        assertFalse(service.getTorrentManager().getDownload(one).isPaused());
        assertFalse(service.getTorrentManager().getDownload(two).isPaused());
        assertFalse(MainView.getAllAdapter().findById(two).isPaused());

        // paused from the menu again, the "paused by user" notice resumes them all
        shadowOf(main).clickMenuItem(R.id.toggle_all_item);
        Host.run(1500);
        TextView title = ongoing().contentView.apply(app, new LinearLayout(app)).findViewById(R.id.title);
        assertEquals(main.getString(R.string.app_name) + " - " + main.getString(R.string.paused), title.getText().toString());
        ListView notices = Robolectric.buildActivity(AllListActivity.class).setup().get().findViewById(R.id.notification_stack);
        notices.performItemClick(null, MainView.getInfoAdapter().getPosition(NotifyType.PausedByUser), 0);
        Host.run(500);
        assertFalse(service.getTorrentManager().getDownload(one).isPaused());
        assertFalse(service.getTorrentManager().getDownload(two).isPaused());
    }

    // ---- delete the selected download with its data ----
    @Test
    public void delete() throws Exception {
        int id = addDownload("gone", true);
        int kept = addDownload("stays", false);
        File data = new File(storage, "Download/gone.bin");

        tick(id);
        action(R.id.delete_item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1000);

        assertNull(MainView.getAllAdapter().findById(id));
        assertNotNull(MainView.getAllAdapter().findById(kept));
        assertNull(service.getTorrentManager().getDownload(id));
        assertFalse(Arrays.asList(PreferenceKeys.getKeys(MainView.getPrefs(app))).contains(String.valueOf(id)));
        assertNull("the saved record is gone", PreferenceKeys.getString(MainView.getPrefs(app), String.valueOf(id), "uri"));
        assertFalse("the data is removed", data.exists());
        assertFalse(MainView.actionModeShown);
    }

    // ---- checkbox and long press select; select all; back clears the selection ----
    @Test
    public void select() throws Exception {
        int one = addDownload("first", false);
        int two = addDownload("second", false);
        AllListActivity all = Robolectric.buildActivity(AllListActivity.class).setup().get();

        tick(one);
        assertTrue(MainView.actionModeShown);
        assertEquals("1", MainView.actionMode.getTitle().toString());
        ListView list = all.findViewById(R.id.downloads_list);
        int position = MainView.getAllAdapter().getPosition(MainView.getAllAdapter().findById(two));
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        assertEquals("2", MainView.actionMode.getTitle().toString());
        tick(two);
        assertEquals("1", MainView.actionMode.getTitle().toString());

        action(R.id.secect_all_item);
        assertEquals(2, MainView.getAllAdapter().getCheckedIds().length);
        CheckBox box = MainView.getAllAdapter().getView(0, null, list).findViewById(R.id.selectionCheckbox);
        assertTrue(box.isChecked());

        all.onBackPressed();
        assertFalse(MainView.actionModeShown);
        assertEquals(0, MainView.getAllAdapter().getCheckedIds().length);
    }

    // ---- the action bar's search opens a web search for the query plus ".torrent" ----
    @Test
    public void search() {
        // the options menu as ABS builds it where the platform has no action bar
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the setup started
        }

        search.setQuery("", true);
        assertNull("an empty query only closes the search", shadowOf(main).getNextStartedActivity());

        search.setQuery("free music", true);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("free music .torrent", web.getData().getQueryParameter("q"));
    }

    // ---- share the selection; with no app to take it, the Gmail dialog ----
    @Test
    public void share() throws Exception {
        int id = addDownload("shared", false);

        tick(id);
        action(R.id.share_item);
        AlertDialog noMail = ShadowAlertDialog.getLatestAlertDialog();
        noMail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).intent;
        assertEquals("market://details?id=com.google.android.gm", market.getDataString());
        assertFalse(MainView.actionModeShown);
        // with no app store to take the link, the answer changes nothing
        shadowOf(app).checkActivities(true);
        tick(id);
        action(R.id.share_item);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).checkActivities(false);

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("application/x-bittorrent"), mail);
        tick(id);
        action(R.id.share_item);
        Intent chooser = started(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())).intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new File(storage, "shared.torrent").getPath(),
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    // ---- exit stops the service for good and closes the app; the next start clears the flag ----
    @Test
    public void exit() {
        shadowOf(main).clickMenuItem(R.id.exit_item);
        Host.run(300);
        assertTrue(MainView.isForceExit(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        Robolectric.buildActivity(MainView.class).setup();
        assertFalse(MainView.isForceExit(app));
    }

    // ---- the banner shows its placeholder; the ad stand-in delivers none ----
    @Test
    public void adBanner() {
        Host.run(500);
        LinearLayout banner = main.findViewById(R.id.ad_layout);
        ImageView placeholder = main.findViewById(R.id.ad_placeholder);
        assertSame(banner, placeholder.getParent());
        assertNotNull(placeholder.getDrawable());
        assertTrue(banner.getChildAt(1) instanceof AdView);
    }

    /** Opens the add-URL dialog from the menu and confirms the link. */
    void addUrl(String link) {
        shadowOf(main).clickMenuItem(R.id.add_url_item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
    }

    // ---- menu entry: the add-URL dialog fetches the .torrent from 127.0.0.1 and opens it ----
    @Test
    public void menuFetchesUrl() throws Exception {
        byte[] bytes = torrentBytes("web.bin", null, new byte[][] {randomBytes(20000)});
        HttpServer server = serve(bytes);
        try {
            addUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/web.torrent");
            IntentForResult open = started(of(AddDownloadView.class));
            assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(open.intent.getData().getPath()).toPath())));
            assertEquals(MainView.requestCodeAddTorrent, open.requestCode);
        } finally {
            server.stop(0);
        }
    }

    // ---- a magnet link from the add-URL dialog: AddDownloadView shows its name, the service adds it ----
    // (the metadata's arrival and the swap are NativeEngineTest's, with a local tracker and seeder)
    @Test
    public void menuOpensMagnet() {
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=film";
        addUrl(magnet);
        IntentForResult open = started(of(AddDownloadView.class));
        assertEquals(magnet, open.intent.getDataString());
    }

    // ---- rules ----

    @Test
    public void aFailedFetchShowsDialogOne() {
        addUrl("http://127.0.0.1:9/none.torrent");
        Host.run(1500);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_fetch_failed), shadowOf(failed).getMessage().toString());
        assertNull(started(of(AddDownloadView.class)));
    }

    @Test
    public void withoutStorageTheDialogRetriesOrGoesOn() {
        // a fresh start: the service and the first screen are gone
        tearDown();
        Host.run(300);
        main.onDestroy();
        service = Host.startService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainView view = Robolectric.buildActivity(MainView.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(view.clientService);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertTrue("retry without storage closes", view.isFinishing());

        view = Robolectric.buildActivity(MainView.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(50);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNotNull("continue builds the main screen", view.clientService);
        assertNotNull(view.findViewById(R.id.tabhost));
    }

    @Test
    public void anExistingDownloadOpensItsDetailsOnceListed() throws Exception {
        int id = addDownload("known", false);
        String uri = MainView.getAllAdapter().findById(id).getUri();
        AllListActivity all = Robolectric.buildActivity(AllListActivity.class).setup().get();
        all.findViewById(R.id.downloads_list).layout(0, 0, 480, 800);
        // a row removed before it showed ends its search, so the next one still runs
        all.selectUri("/removed.torrent");
        Host.run(300);

        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
        Intent existing = new Intent().putExtra("proceed", true).putExtra("show_tab", 1).putExtra("existing_uri", uri);
        main.onActivityResult(MainView.requestCodeAddTorrent, 302, existing);
        assertEquals(0, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
        IntentForResult details = started(of(DownloadDetailsActivity.class));
        assertEquals(uri, ((DownloadInfo) details.intent.getParcelableExtra("download_info")).getUri());

        // back from the details, the row keeps the choice made there
        main.onActivityResult(11, 11, new Intent().putExtra("checked", true).putExtra("uri", uri));
        assertTrue(MainView.getAllAdapter().findById(id).isChecked());
        assertTrue(MainView.actionModeShown);
        main.setActionModeVisible(false);

        // a link the list does not hold waits instead of searching for ever
        main.onNewIntent(new Intent(app, MainView.class).putExtra("existing_uri", "/nowhere.torrent"));
        Host.run(300);
        assertEquals("/nowhere.torrent", main.existingUri);
    }

    @Test
    public void swipesMoveBetweenTabsUpToTheLast() {
        TabHost tabs = main.findViewById(R.id.tabhost);
        tabs.setCurrentTab(5);
        Host.run(50);
        main.onSwipeLeft();
        assertEquals("no tab past the last", 5, tabs.getCurrentTab());
        main.onSwipeRight();
        Host.run(50);
        assertEquals(4, tabs.getCurrentTab());
        assertEquals(4, main.getSupportActionBar().getSelectedNavigationIndex());
    }
}
