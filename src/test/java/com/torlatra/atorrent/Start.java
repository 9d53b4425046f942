package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.brute.torrentolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and no more. It creates TorrentService and serves its binder,
 * starts MainView (or, given a .torrent path or a magnet link, AddDownloadView with it as its data,
 * as a VIEW intent would), lets the main looper and the service's timers run, builds the tab
 * activity shown, and writes a PNG of the screen on top.
 * Run: mvn -q test -Dtest=Start -Dstart.args="[file.torrent|magnet:...] [seconds] [png]"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String data = null;
        int seconds = 10;
        String png = "target/screen.png";
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (arg.matches("\\d+")) {
                seconds = Integer.parseInt(arg);
            } else if (arg.endsWith(".png")) {
                png = arg;
            } else if (!arg.isEmpty()) {
                data = arg;
            }
        }
        // The session stays on this machine: no gateway or multicast discovery.
        MainView.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("upnp", false)
                .putBoolean("natpmp", false).putBoolean("lsd", false).commit();
        Host.startService();
        Activity top;
        if (data == null) {
            MainView main = Robolectric.buildActivity(MainView.class).setup().get();
            Host.run(1000);
            TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
            Activity tab = Robolectric.buildActivity(MainView.tabActivities[tabHost.getCurrentTab()]).setup().get();
            // As the host would: the tab activity's view goes into the tab's content.
            ViewGroup tabRoot = (ViewGroup) tab.findViewById(android.R.id.content);
            View tabView = tabRoot.getChildAt(0);
            tabRoot.removeView(tabView);
            tabHost.getTabContentView().removeAllViews();
            tabHost.getTabContentView().addView(tabView);
            top = main;
        } else {
            Uri uri = data.startsWith("magnet:") || data.contains("://") ? Uri.parse(data) : Uri.fromFile(new File(data));
            top = Robolectric.buildActivity(AddDownloadView.class,
                    new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), AddDownloadView.class)).setup().get();
        }
        Host.run(seconds * 1000L);
        View screen = top.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + top.getClass().getSimpleName() + " shown; screen written to " + new File(png).getAbsolutePath());
    }
}
