package com.torlatra.atorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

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
        Host.startService();
        Activity top;
        if (data == null) {
            MainView main = Robolectric.buildActivity(MainView.class).setup().get();
            Host.run(1000);
            TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
            Activity tab = Robolectric.buildActivity(MainView.tabActivities[tabHost.getCurrentTab()]).setup().get();
            // As Android's TabHost would (Robolectric's keeps the tabs to itself): the indicators go
            // into the tab widget, and the tab activity's view into the tab's content.
            for (String tag : MainView.tabTags) {
                TextView indicator = new TextView(main);
                indicator.setText(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorLabel());
                indicator.setGravity(Gravity.CENTER);
                indicator.setPadding(24, 16, 24, 16);
                indicator.setBackgroundResource(R.drawable.tab_background);
                tabHost.getTabWidget().addView(indicator);
            }
            tabHost.getTabWidget().setCurrentTab(tabHost.getCurrentTab());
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
