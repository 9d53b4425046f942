/*
 * Checks the rules the screen jobs rest on, each driven from the user's side. Covered are the add
 * screen's error dialog for four bad sources, its low-space question and its switch to opening
 * details for a torrent already listed. The rest are FileDialog's file and folder modes with its
 * saved state, a files-tab tick reaching the service, the market offer for unknown file types, and
 * the details tab's counters. Everything runs on ScreensTestBase's storage, started service and
 * MainView, with its helpers openAdd, add, DetailsHost and press. Results are read from MainView's
 * adapters, the service or the dialogs ShadowAlertDialog records.
 */
package com.torlatra.atorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.brute.torrentolite.R;
import com.sun.net.httpserver.HttpServer;
import com.torlatra.bitTorrent.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The rules the screens' jobs rest on: the add dialog's error paths and low-space question, the
 * file picker's modes, the files tab's ticks and its unknown file types, the details tab's counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest extends ScreensTestBase {

    /**
     * Four sources must each end in the Unable to open dialog: a file that is not bencoded, a
     * missing file, a URL on a server with no context registered, and a null URI.
     */
    @Test
    public void unreadableMalformedOrUnreachableTorrentShowsTheErrorDialog() throws Exception {
        File bad = new File(storage, "bad.torrent");
        write(bad, "this is no bencoding".getBytes());
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            Uri[] sources = {Uri.fromFile(bad), Uri.fromFile(new File(storage, "missing.torrent")),
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/none.torrent"), null};
            for (Uri source : sources) {
                AddDownloadView view = openAdd(source);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The source is the assert message, so a failure names which one broke.
                assertTrue(String.valueOf(source), dialog.isShowing());
                assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to open"));
                assertNull("nothing is offered to the service", view.clientSession);
                // The positive press finishes the view; reset then clears the recorded dialog so
                // the next source cannot pass on a stale one.
                press(dialog, DialogInterface.BUTTON_POSITIVE);
                assertTrue(view.isFinishing());
                ShadowAlertDialog.reset();
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tooLittleFreeSpaceAsksBeforeAdding() throws Exception {
        File small = new File(storage, "small");
        small.mkdirs();
        // Registers stats for the small folder of 10 blocks, 1 free and 1 available; the question
        // below rests on that being less than the torrent's 90000 bytes.
        ShadowStatFs.registerStats(small, 10, 1, 1);
        File torrent = writeTorrent(new File(storage, "big.torrent"), "big.bin", null, new byte[][] {randomBytes(90000)});
        AddDownloadView view = openAdd(Uri.fromFile(torrent));
        view.findViewById(R.id.destination_change_button).performClick();
        // The destination is delivered straight as FileDialog's result, with
        // destinationRequestCode and the small folder's path.
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent,
                AddDownloadView.destinationRequestCode, new Intent().putExtra("path", small.getPath()));

        view.findViewById(R.id.download).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertFalse("nothing is added before the answer", view.isFinishing());
        // Answering no finishes the view with proceed=false, and after waiting the service shows
        // no row for its id.
        press(question, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(view.isFinishing());
        assertFalse(shadowOf(view).getResultIntent().getBooleanExtra("proceed", true));
        Host.run(1000);
        assertNull(MainView.getAllAdapter().findById(view.getDownloadId()));
    }

    /**
     * The same torrent is added twice; the second add screen labels its button open_details, and
     * pressing it starts MainView and finishes without adding.
     */
    @Test
    public void aTorrentAlreadyInTheListOffersItsDetails() throws Exception {
        File torrent = writeTorrent(new File(storage, "twice.torrent"), "twice.bin", null, new byte[][] {randomBytes(25000)});
        add(torrent);

        AddDownloadView again = openAdd(Uri.fromFile(torrent));
        assertEquals(again.getString(R.string.open_details), text(again, R.id.download));
        again.findViewById(R.id.download).performClick();
        Intent shown = shadowOf(again).getNextStartedActivity();
        assertEquals(MainView.class.getName(), shown.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals("no second row", 1, rowsNamed("twice.bin"));
    }

    /**
     * Counts All rows whose DownloadInfo.toString equals name; the tests use it to show a second
     * add made no new row.
     */
    static int rowsNamed(String name) {
        int rows = 0;
        for (int i = 0; i < MainView.getAllAdapter().getCount(); i++) {
            if (((DownloadInfo) MainView.getAllAdapter().getItem(i)).toString().equals(name)) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void fileDialogModes() throws Exception {
        File dir = new File(storage, "picks");
        // The folder gets x.torrent and notes.txt, one byte each, plus the empty folder sub.
        write(new File(dir, "x.torrent"), new byte[] {1});
        write(new File(dir, "notes.txt"), new byte[] {1});
        new File(dir, "sub").mkdirs();

        // file mode without "ext" lists every file
        FileDialog all = Robolectric.buildActivity(FileDialog.class,
                new Intent().putExtra("fileSelect", true).putExtra("path", dir.getPath())).setup().get();
        // position throws if notes.txt is absent, so this line is itself the check that nothing
        // was filtered.
        position(all.directoryAdapter, "notes.txt");
        // file mode with ".torrent" lists only those, after the folders
        FileDialog torrents = Robolectric.buildActivity(FileDialog.class, new Intent().putExtra("fileSelect", true)
                .putExtra("ext", ".torrent").putExtra("path", dir.getPath())).setup().get();
        // With the .torrent filter, sub is listed before x.torrent; the count of 3 includes one
        // more row the test does not name.
        assertTrue(position(torrents.directoryAdapter, "sub") < position(torrents.directoryAdapter, "x.torrent"));
        assertEquals(3, torrents.directoryAdapter.getCount());

        // a folder tapped in folder mode is no file choice: recreating opens no add dialog
        FileDialog folders = Robolectric.buildActivity(FileDialog.class,
                new Intent().putExtra("path", dir.getPath())).setup().get();
        ((ListView) folders.findViewById(R.id.directory_list)).performItemClick(null,
                position(folders.directoryAdapter, "sub"), 0);
        // Tapping a folder moves into it instead of returning it as a choice.
        assertEquals(new File(dir, "sub").getPath(), folders.currentPath);
        // currentPath goes through the Bundle; the rebuilt dialog has an empty intent, so its path
        // comes only from saved state, and it must start no activity.
        Bundle saved = new Bundle();
        folders.onSaveInstanceState(saved);
        FileDialog again = Robolectric.buildActivity(FileDialog.class, new Intent()).setup(saved).get();
        assertEquals(new File(dir, "sub").getPath(), again.currentPath);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void filesTabTickChangesWhatIsDownloaded() throws Exception {
        // Two files of 20000 bytes each, so row 1 of the files tab is the second file.
        File torrent = writeTorrent(new File(storage, "pair.torrent"), "pair", new String[] {"one.bin", "two.bin"},
                new byte[][] {randomBytes(20000), randomBytes(20000)});
        int id = add(torrent);
        Host.run(500);
        DownloadInfo info = MainView.getAllAdapter().findById(id);
        DetailsHost host = new DetailsHost(info);
        FilesTabActivity filesTab = Robolectric.buildActivity(FilesTabActivity.class, host.tab).setup().get();
        ListView list = filesTab.findViewById(R.id.list);
        // The checkbox of row 1 is clicked on a view taken from the adapter; after Host.run the
        // All row must still select pack 0 and no longer pack 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.downloadCheckBox).performClick();
        Host.run(1500);
        info = MainView.getAllAdapter().findById(id);
        assertTrue(info.getFiles().getPack(0).isSelected());
        assertFalse("the service no longer downloads the second file", info.getFiles().getPack(1).isSelected());
    }

    @Test
    public void unknownFileTypeOffersTheMarketSearch() throws Exception {
        byte[] data = randomBytes(20000);
        // The data is in place under Download so addComplete can finish; the file's extension,
        // zzq, is what the dialog names.
        write(new File(storage, "Download/odd.zzq"), data);
        File torrent = writeTorrent(new File(storage, "odd.torrent"), "odd.zzq", null, new byte[][] {data});
        DetailsHost host = new DetailsHost(addComplete(torrent));
        FilesTabActivity filesTab = Robolectric.buildActivity(FilesTabActivity.class, host.tab).setup().get();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=open zzq"));
        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // first Yes, before the market intent is registered, has to start nothing without
        // throwing.
        shadowOf(app).checkActivities(true);
        // with no app store, "Yes" opens nothing
        ((ListView) filesTab.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Host.run(100);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // A ResolveInfo for the exact market search intent lets the second Yes go through.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());

        ((ListView) filesTab.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Host.run(100);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(filesTab.getString(R.string.can_not_open_file_of_this_type, "zzq"),
                shadowOf(offer).getMessage().toString());
        press(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(market.getData(), shadowOf(filesTab).getNextStartedActivity().getData());
    }

    @Test
    public void detailsTabShowsPeerAndSeedCounts() throws Exception {
        // A DownloadInfo built from a magnet link and 77 is enough for the tab; its counts are set
        // by hand and updateDetails is called without the service.
        DownloadInfo info = new DownloadInfo("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x", 77);
        DetailsHost host = new DetailsHost(info);
        DetailsTabActivity tab = Robolectric.buildActivity(DetailsTabActivity.class, host.tab).setup().get();
        info.setPeerCounts(2, 9);
        info.setSeedCounts(1, 4);
        tab.updateDetails(info);
        // Each count shows as first/second of its setter's arguments, 2/9 and 1/4; the speed shows
        // zero bytes formatted by ByteSize, followed by /S.
        assertEquals("2/9", text(tab, R.id.download_details_peers));
        assertEquals("1/4", text(tab, R.id.download_details_seeds));
        assertEquals(com.torlatra.atorrent.utils.ByteSize.of(0, 3).format() + "/S", text(tab, R.id.download_details_down_speed));
    }
}
