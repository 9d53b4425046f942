/*
 * Drives whole user tasks from end to end on top of ScreensTestBase's setup. Each test writes
 * .torrent data into storage and pushes it through the real screens with clicks and dialog
 * presses, then checks MainView's adapters or the service's TorrentManager. Activities are not
 * chained for the test, so each step reads the next started intent from a shadow, builds that
 * activity from it, and hands its result back with receiveResult. Host.run is called between steps
 * so the service's replies have arrived before the asserts read them.
 */
package com.torlatra.atorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.brute.torrentolite.R;
import com.sun.net.httpserver.HttpServer;
import com.torlatra.atorrent.ClientService.TorrentService;
import com.torlatra.bitTorrent.DownloadInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The screens' jobs, each run as a user runs it: through the real
 * activities, TorrentClient and TorrentService (Host), with the native library over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest extends ScreensTestBase {

    // ---- a .torrent file picked in the menu's FileDialog is added and shows in All and Downloads ----
    @Test
    public void addTorrentFilePickedInFileDialog() throws Exception {
        // A single-file torrent (paths is null) over 40000 random bytes; only the .torrent is
        // written to storage, not the data.
        File torrent = writeTorrent(new File(storage, "one.torrent"), "movie.bin", null, new byte[][] {randomBytes(40000)});

        // Opening a file goes through main's menu; started() then polls main's started activities
        // until one aims at FileDialog.
        shadowOf(main).clickMenuItem(R.id.open_file_item);
        IntentForResult pick = started(of(FileDialog.class));
        // The pick is requested with requestCodeAddTorrent, the same code AddDownloadView later
        // returns as its result code.
        assertEquals(MainView.requestCodeAddTorrent, pick.requestCode);
        // FileDialog is built from the very intent main sent, so it starts in whatever path and
        // mode main asked for.
        FileDialog fileDialog = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
        ListView list = fileDialog.findViewById(R.id.directory_list);
        // position() finds the row by name and throws if it is not listed, so a .torrent missing
        // from the list fails here.
        list.performItemClick(null, position(fileDialog.directoryAdapter, "one.torrent"), 0);
        // Tapping a file makes FileDialog itself start the add screen for a result; its data URI
        // carries the picked file's path.
        Intent add = shadowOf(fileDialog).getNextStartedActivityForResult().intent;
        assertEquals(torrent.getPath(), add.getData().getPath());

        // The name shown is the torrent's name field, movie.bin here, read when the add screen is
        // created.
        AddDownloadView view = Robolectric.buildActivity(AddDownloadView.class, add).setup().get();
        assertEquals("movie.bin", text(view, R.id.download_name));
        // Host.run gives the service time to receive the offer before offerPending is read.
        Host.run(1000);
        assertTrue("the service offers the download", view.offerPending);

        // Pressing Download finishes the view with requestCodeAddTorrent as result code and
        // proceed=true in the result intent.
        view.findViewById(R.id.download).performClick();
        assertEquals(MainView.requestCodeAddTorrent, shadowOf(view).getResultCode());
        assertTrue(shadowOf(view).getResultIntent().getBooleanExtra("proceed", false));
        Host.run(2000);
        // The id is read only after the service has had time to add, and the same id must find a
        // row in both adapters.
        int id = view.getDownloadId();
        assertNotNull("row in All", MainView.getAllAdapter().findById(id));
        assertNotNull("row in Downloads", MainView.getDownloadsAdapter().findById(id));
    }

    // ---- destination with a new folder, one of two files, "n of m", then added there ----
    @Test
    public void chooseFolderAndFiles() throws Exception {
        // Two files of 20000 and 30000 bytes under the folder name album, so the files screen
        // lists two rows.
        File torrent = writeTorrent(new File(storage, "two.torrent"), "album", new String[] {"a.bin", "b.bin"},
                new byte[][] {randomBytes(20000), randomBytes(30000)});
        AddDownloadView view = openAdd(Uri.fromFile(torrent));

        // Change opens FileDialog for a result; the intent's path extra is where it starts and
        // serves below as the parent of the new folder.
        view.findViewById(R.id.destination_change_button).performClick();
        Intent folderPick = shadowOf(view).getNextStartedActivityForResult().intent;
        FileDialog fileDialog = Robolectric.buildActivity(FileDialog.class, folderPick).setup().get();
        // New folder shows a prompt whose view is an EditText; the positive press creates Albums
        // under the current path and moves into it, as the next two asserts check.
        fileDialog.findViewById(R.id.new_folder).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Albums");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        File chosen = new File(folderPick.getStringExtra("path"), "Albums");
        assertTrue(chosen.isDirectory());
        assertEquals(chosen.getPath(), fileDialog.currentPath);
        // Select returns the current path, and receiveResult hands it to the add view as the
        // framework would.
        fileDialog.findViewById(R.id.select).performClick();
        shadowOf(view).receiveResult(folderPick, shadowOf(fileDialog).getResultCode(), shadowOf(fileDialog).getResultIntent());
        assertEquals(chosen.getPath(), text(view, R.id.destinationValue));
        // Choosing a destination also stores it as the default_folder preference.
        assertEquals(chosen.getPath(), MainView.getPrefs(app).getString("default_folder", null));

        // The content row opens FilesListActivity for the torrent's files.
        view.findViewById(R.id.content_open).performClick();
        Intent filesPick = shadowOf(view).getNextStartedActivityForResult().intent;
        FilesListActivity files = Robolectric.buildActivity(FilesListActivity.class, filesPick).setup().get();
        // select_all then deselect_all are checked through countSelected on the adapter's stack, 2
        // and then 0, so only the tick below decides the choice.
        files.findViewById(R.id.select_all).performClick();
        assertEquals(2, files.fileAdapter.buildStack().countSelected());
        files.findViewById(R.id.deselect_all).performClick();
        assertEquals(0, files.fileAdapter.buildStack().countSelected());
        ListView list = files.findViewById(R.id.list);
        // Row views come from getView and their checkbox is clicked; only the row whose path ends
        // in b.bin is ticked, which leaves a.bin unselected.
        for (int i = 0; i < files.fileAdapter.getCount(); i++) {
            if (((FileInfoPackEx) files.fileAdapter.getItem(i)).getPath().endsWith("b.bin")) {
                files.fileAdapter.getView(i, null, list).findViewById(R.id.checkbox).performClick();
            }
        }
        // OK returns the selection, which the add view then sums up as files_selected with 1 of 2.
        files.findViewById(R.id.ok).performClick();
        shadowOf(view).receiveResult(filesPick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        assertEquals(view.getString(R.string.files_selected, 1, 2), text(view, R.id.content_value));

        view.findViewById(R.id.download).performClick();
        Host.run(2000);
        DownloadInfo added = MainView.getAllAdapter().findById(view.getDownloadId());
        assertNotNull(added);
        // The service keeps the chosen folder with a trailing slash, and keeps the per-file
        // choice: pack 0 (a.bin) off, pack 1 (b.bin) on.
        assertEquals(chosen.getPath() + "/", added.getDestinationFolder());
        assertFalse(added.getFiles().getPack(0).isSelected());
        assertTrue(added.getFiles().getPack(1).isSelected());
    }

    // ---- an http .torrent link handed to AddDownloadView is fetched from 127.0.0.1 and added ----
    @Test
    public void addByUrl() throws Exception {
        // The bytes are served rather than written, so the add view has to fetch them over HTTP.
        byte[] bytes = torrentBytes("web.bin", null, new byte[][] {randomBytes(30000)});
        HttpServer server = serve(bytes);
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/web.torrent");
            AddDownloadView view = openAdd(link);
            assertEquals("web.bin", text(view, R.id.download_name));
            view.findViewById(R.id.download).performClick();
            Host.run(2000);
            assertNotNull(MainView.getAllAdapter().findById(view.getDownloadId()));
        } finally {
            // Stopped in finally so the port is released even when an assert fails.
            server.stop(0);
        }
    }

    // ---- the details screen with its tabs, on a download whose data is already complete ----
    @Test
    public void detailsTabs() throws Exception {
        // The data files are written under Download/show from the same bytes the torrent is built
        // from, so the piece hashes match what is on disk; addComplete then waits until the first
        // file checks complete.
        byte[] a = randomBytes(50000);
        byte[] b = randomBytes(10000);
        File dataDir = new File(storage, "Download/show");
        write(new File(dataDir, "a.mkv"), a);
        write(new File(dataDir, "b.bin"), b);
        File torrent = writeTorrent(new File(storage, "show.torrent"), "show", new String[] {"a.mkv", "b.bin"}, new byte[][] {a, b});
        DownloadInfo info = addComplete(torrent);
        int id = info.getTorrentId();

        // DetailsHost builds the details activity and the plain intent carrying the DownloadInfo;
        // each tab activity is then built from that intent on its own.
        DetailsHost host = new DetailsHost(info);
        DownloadDetailsActivity details = host.details;
        Intent tab = host.tab;
        DetailsTabActivity detailsTab = Robolectric.buildActivity(DetailsTabActivity.class, tab).setup().get();
        FilesTabActivity filesTab = Robolectric.buildActivity(FilesTabActivity.class, tab).setup().get();
        Robolectric.buildActivity(PeersTabActivity.class, tab).setup();
        TrackersListActivity trackers = Robolectric.buildActivity(TrackersListActivity.class, tab).setup().get();
        // Host.run lets the tabs receive the service's details before their views are read.
        Host.run(2000);

        assertEquals("100%", text(detailsTab, R.id.download_details_completed));
        // The size is the sum of both files, 50000 + 10000 = 60000 bytes, formatted by ByteSize
        // with 3 as its second argument.
        assertEquals(com.torlatra.atorrent.utils.ByteSize.of(60000, 3).format(), text(detailsTab, R.id.download_details_size));
        ListView trackerList = trackers.findViewById(R.id.trackerList);
        assertEquals("DHT, LSD and PEX rows, then the tracker", 4, trackerList.getAdapter().getCount());

        // a finished file opens
        ListView fileList = filesTab.findViewById(R.id.list);
        // Tapping row 0, a.mkv, of a complete download starts ACTION_VIEW on the file's path in
        // dataDir.
        fileList.performItemClick(null, 0, 0);
        Intent view = shadowOf(filesTab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(dataDir, "a.mkv").getPath(), view.getData().getPath());

        // swipes move between the tabs
        TabHost tabs = details.findViewById(R.id.tabhostDetails);
        assertEquals("a complete download opens on Files", 1, tabs.getCurrentTab());
        // A fling from x=300 to x=20 moves on to tab 2; the reverse fling, 20 to 300, returns to
        // tab 1.
        fling(details, 300, 20);
        assertEquals(2, tabs.getCurrentTab());
        fling(details, 20, 300);
        assertEquals(1, tabs.getCurrentTab());

        // start/stop, share and delete from its menu
        MenuBuilder menu = new MenuBuilder(details);
        details.onCreateOptionsMenu(menu);
        details.onOptionsItemSelected(menu.findItem(R.id.start_stop_item));
        Host.run(500);
        // After start/stop on the running download, the service's copy reports paused.
        assertTrue(service.getTorrentManager().getDownload(id).isPaused());
        // A ResolveInfo is registered for ACTION_SEND of application/x-bittorrent so sharing finds
        // a target; the share goes out through main, and its EXTRA_INTENT carries the subject.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/x-bittorrent");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, new android.content.pm.ResolveInfo());
        details.onOptionsItemSelected(menu.findItem(R.id.share_item));
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("show", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // Delete asks first; after the positive press the details screen returns deleted=true, the
        // service drops the download, and a.mkv stays on disk.
        details.onOptionsItemSelected(menu.findItem(R.id.delete_item));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(11, shadowOf(details).getResultCode());
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("deleted", false));
        Host.run(1000);
        assertNull(service.getTorrentManager().getDownload(id));
        assertTrue("the data stays", new File(dataDir, "a.mkv").isFile());
    }

    // ---- the settings screen: changes reach the service, folder, licence, version, buy-pro ----
    @Test
    public void settings() throws Exception {
        // Each change below goes through the preference's own setter, which persists it; Host.run
        // then gives the service time to take it up.
        PreferenceView settings = Robolectric.buildActivity(PreferenceView.class).setup().get();
        Host.run(300);

        ((CheckBoxPreference) settings.findPreference("alwaysShowIcon")).setChecked(false);
        ((EditTextPreference) settings.findPreference("global_max_download")).setText("100");
        Host.run(500);
        // Both alwaysShowIcon off and the 100 download limit must show on the service itself.
        assertFalse(service.alwaysShowIcon);
        assertEquals(100, service.getDownloadLimit());

        // The title must begin with R.string.version formatted with an empty argument and trimmed,
        // its fixed prefix.
        String version = settings.findPreference("version").getTitle().toString();
        assertTrue(version, version.startsWith(settings.getString(R.string.version, "").trim()));

        // default_folder opens FileDialog with def_fold set; Select answers with pathRequestCode
        // as result code, and the returned path becomes the stored default_folder.
        click(settings, "default_folder");
        Intent folderPick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(folderPick.getBooleanExtra("def_fold", false));
        FileDialog fileDialog = Robolectric.buildActivity(FileDialog.class, folderPick).setup().get();
        fileDialog.findViewById(R.id.select).performClick();
        assertEquals(PreferenceView.pathRequestCode, shadowOf(fileDialog).getResultCode());
        shadowOf(settings).receiveResult(folderPick, PreferenceView.pathRequestCode, shadowOf(fileDialog).getResultIntent());
        assertEquals(fileDialog.currentPath, MainView.getPrefs(app).getString("default_folder", null));

        // libTorrent_license shows the licence text as a dialog message.
        click(settings, "libTorrent_license");
        assertEquals(settings.getString(R.string.libTorrent_license_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // advanced_preferences shows the noPro dialog; its positive button starts an intent with a
        // market: URI, and themeChange stays at its default of "0".
        click(settings, "advanced_preferences");
        AlertDialog buyPro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.dialog_noPro_summary), shadowOf(buyPro).getMessage().toString());
        press(buyPro, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        assertEquals("0", MainView.getPrefs(app).getString("themeChange", "0"));
    }
}
