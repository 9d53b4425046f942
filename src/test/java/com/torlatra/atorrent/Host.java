package com.torlatra.atorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.torlatra.atorrent.ClientService.TorrentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part that Robolectric leaves out: it creates TorrentService as Android would and
 * serves its binder to bindService, and lets the main looper deliver what the service's timer
 * threads post.
 */
public final class Host {

    private Host() {
    }

    public static TorrentService startService() {
        TorrentService service = Robolectric.buildService(TorrentService.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, TorrentService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TorrentService.class), service.onBind(intent));
        return service;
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
