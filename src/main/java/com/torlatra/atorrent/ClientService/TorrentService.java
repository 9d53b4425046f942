/*
 * Runs the torrent client as an Android service that owns the download manager and the native
 * session. onCreate reads the preferences, takes the current wifi, network, battery and storage
 * state, registers receivers for later changes and configures LibTorrent. The stop flags feed
 * isStopped, and updateNetworkState pauses or resumes the session when that value changes.
 * updateNotification rebuilds the ongoing status-bar entry, holds or releases the foreground lock
 * and pushes flags to the bound client. Replies to the client go through clientMessengerRef, which
 * sendToClient clears when a send fails. onDestroy undoes the registrations, saves and stops
 * downloads, and restores the wifi sleep policy.
 */
package com.torlatra.atorrent.ClientService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.LibTorrent;
import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.NotifyFlags;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.atorrent.utils.LazyValue;
import com.torlatra.atorrent.utils.MeterGroup;
import com.torlatra.atorrent.utils.PowerStateLock;
import com.torlatra.atorrent.utils.ThreadProfiler;
import com.torlatra.atorrent.utils.TimedLazyValue;
import com.torlatra.atorrent.utils.Timestamp;
import com.torlatra.bitTorrent.CachedTorrent;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;
import com.torlatra.bitTorrent.RateType;
import com.torlatra.bitTorrent.TorrentDownloader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentService extends Service {

	/**
	 * onBind hands out this messenger's binder, so client requests arrive at
	 * ServiceMessageHandler, which holds a reference to this service.
	 */
	final Messenger messenger = new Messenger(new ServiceMessageHandler(this));
	/**
	 * Zero is read as "no cap" by buildSpeedText; the preference default is "0", and onCreate
	 * passes the value to SetSession.
	 */
	int globalMaxDownload;
	int globalMaxUpload;
	/**
	 * Null means no ongoing notification is posted; ensureNotification, cancelNotification and
	 * updateNotification lock on this object while changing or using it.
	 */
	AtomicReference<Notification> notificationRef = new AtomicReference<Notification>(
			null);
	/**
	 * sendPeersBrief answers this stored request only when its arg1 matches the task id, and
	 * clears it when the reply fails.
	 */
	AtomicReference<Message> replyMessageRef = new AtomicReference<Message>();
	/**
	 * Null keeps the layout's default colour; any other value is set on both the title and the
	 * summary.
	 */
	Integer notifyTextColor = null;
	/**
	 * Null when no client is bound; sendToClient sets it back to null after a failed send.
	 */
	AtomicReference<Messenger> clientMessengerRef = new AtomicReference<Messenger>();
	ArrayList<TorrentDownloader> torrents = new ArrayList<TorrentDownloader>();
	public boolean savedStateCleared;
	private ServerSocket listenSocket;

	/**
	 * Needs torrentManager, which onCreate creates; buildSpeedText calls it once for each
	 * direction.
	 */
	long getCurrentRate(boolean download) {
		// true asks for the download total and false for the upload total.
		return torrentManager.getTotalRate(download);
	}

	/**
	 * Key passed to PowerStateLock, so lock and unlock refer to the same hold.
	 */
	final int foregroundId = 960;
	/**
	 * Keeps this value if reading the system setting fails, and onDestroy then leaves the policy
	 * alone.
	 */
	int savedWifiSleepPolicy = -1234;

	/**
	 * True when any one stop reason holds; onCreate and updateNetworkState pause the session on
	 * it.
	 */
	public boolean isStopped() {
		return powerPaused || wifiPaused || internetStopped || noStorage;
	}

	/**
	 * Posts an auto-cancelling notice for a finished torrent; a null download or null source posts
	 * nothing.
	 */
	private void showCompleteNotification(TorrentDownloader download) {
		if (download != null) {
			TorrentSource source = download.getTorrent();
			if (source != null) {
				final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				String taskName = source.toString();
				final Notification notification = new Notification(
						R.drawable.status_complete_each, getString(R.string.downloadCompleteNotificationText)
								+ ": " + taskName, System.currentTimeMillis());
				// Assigns the flags outright, so the only flag is auto-cancel and a tap dismisses
				// the notice.
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				Context context = getApplicationContext();
				Intent notificationIntent = new Intent(context, MainView.class);
				// The URI goes in both as an extra and as the intent data, which also keeps each
				// torrent's PendingIntent apart even though every one uses request code 0.
				notificationIntent.putExtra("existing_uri", download.getUri());
				notificationIntent.setData(Uri.parse(download.getUri()));
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
				notification.setLatestEventInfo(context,
						getString(R.string.downloadCompleteNotificationText), taskName,
						contentIntent);
				// Keyed by torrent id, so each torrent gets its own entry and a repeat for the
				// same torrent replaces it.
				notificationManager.notify(download.getTorrent().getTorrentId(), notification);
			}
		}
	}

	public boolean hasClient() {
		return clientMessengerRef.get() != null;
	}

	boolean wifiConnected;
	boolean internetConnected;
	boolean onPower;

	/**
	 * Pauses only when the setting requires power and the device is unplugged; for example,
	 * setting true and onPower false gives powerPaused true, and setting false always clears it.
	 * The session itself is paused later, by updateNetworkState.
	 */
	final void updatePowerState(boolean appSettingsPowerOnly) {
		if (!appSettingsPowerOnly || onPower) {
			Log.i("power", "continue download, power " + onPower + "; sett: "
					+ appSettingsPowerOnly);
			powerPaused = false;
		} else if (appSettingsPowerOnly && !onPower) {
			Log.i("power", "all stopped; no power, which required!");
			powerPaused = true;
		}
	}

	public Message pendingMessage = null;

	final void updateWifiState(boolean appSettingsWifiOnly) {
		// A wifi connection also counts as internet, so it clears internetStopped before the
		// wifi-only check.
		if (wifiConnected) {
			internetStopped = false;
		}
		if (appSettingsWifiOnly && !wifiConnected) {
			wifiPaused = true;
			Log.i("wifi", "all stopped; no wifi, which required!");
		} else {
			Log.i("wifi", "continue: "
					+ (appSettingsWifiOnly ? "wifi is on"
							: (wifiConnected ? " by wifi" : " by gprs")));
			wifiPaused = false;
		}
	}

	boolean mediaMounted;

	/**
	 * False until onCreate has created the manager, so the notification code sees "not paused".
	 */
	private boolean isAllPaused() {
		return torrentManager != null ? torrentManager.allPaused() : false;
	}

	private boolean isAllFinished() {
		return torrentManager != null ? torrentManager.allFinished() : false;
	}
	
	public boolean incomingConnectionsEnabled;

	/**
	 * Called after onCreate's setup and presumably by the receivers; torrentManager must already
	 * exist.
	 */
	final void updateNetworkState() {
		torrentManager.startAll();
		
		// lastStopped holds the last seen stopped state, so the session is paused or resumed, and
		// the notification refreshed, only on a change. Because it starts false, a service that
		// starts out not stopped never resumes here, which is why onCreate resumes or pauses the
		// session itself.
		if (lastStopped != isStopped()) {
			lastStopped = isStopped();
			boolean sessionPaused = true;
			if (isStopped()) {
				torrentManager.pauseSession();
			} else {
				torrentManager.resumeSession();
				sessionPaused = false;
			}
			// Keeps the manager's paused field in step with the session call made just above.
			torrentManager.paused = sessionPaused;
			updateNotification();
		}
	}

	public boolean restored = false;
	/**
	 * When false, an idle service removes its notification instead of showing the idle icon.
	 */
	public boolean alwaysShowIcon;

	/**
	 * Once a custom colour has been used, a later switch back to "default" still sets
	 * primary_text_dark explicitly instead of leaving the layout's own colour.
	 */
	private boolean colorApplied = false;

	public SharedPreferences getPreferences() {
		return MainView.getPrefs(this);
	}

	private boolean lastStopped = false;

	/**
	 * The stored value also caps the download figure that buildSpeedText shows.
	 */
	public void setDownloadLimit(int downloadLimit) {
		globalMaxDownload = downloadLimit;
		LibTorrent.instance.SetDownloadLimit(downloadLimit);
	}

	public void setUploadLimit(int uploadLimit) {
		globalMaxUpload = uploadLimit;
		LibTorrent.instance.SetUploadLimit(uploadLimit);
	}

	/**
	 * Blocks the calling thread for five seconds between stop and start; if interrupted, startAll
	 * is skipped and the downloads stay stopped.
	 */
	public void restartSession() {
		try {
			torrentManager.stopAll();
			Thread.sleep(5000);
			torrentManager.startAll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent to the client as one of the NotifyFlags in sendStatusUpdate.
	 */
	boolean wifiOnDuringSleep = false;

	public DownloadManager getTorrentManager() {
		return torrentManager;
	}

	/**
	 * A torrent whose id is already present replaces the earlier entry; the DownloadInfo returned
	 * is a new object each time.
	 */
	public DownloadInfo addTorrent(CachedTorrent cachedTorrent) {
		DownloadInfo downloadInfo = new DownloadInfo(cachedTorrent);
		torrentsById.put(downloadInfo.getTorrentId(), cachedTorrent);
		return downloadInfo;
	}

	final HashMap<Integer, CachedTorrent> torrentsById = new HashMap<Integer, CachedTorrent>();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// With forceExit, onCreate stopped before registering anything, so all of this teardown is
		// skipped.
		if (!forceExit) {
			Log.i("service", "onDestroy ...");
			// The listen socket is closed on its own thread, and the timer and receivers are
			// stopped first so no state callback runs during teardown.
			new Thread(new CloseListenSocketTask(this)).start();
			torrentManager.stopTimer();
			unregisterReceiver(powerReceiver);
			unregisterReceiver(wifiReceiver);
			unregisterReceiver(connectivityReceiver);
			unregisterReceiver(mediaReceiver);
			setForegroundState(false);
			// Saves before stopping, so the stored state reflects the downloads as they were
			// running.
			torrentManager.saveAll();
			torrentManager.stopAll();
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Same id that updateNotification posts under, so the ongoing entry is removed.
			notificationManager.cancel(78428);
			// restore the wifi sleep policy that was active before the service started
			try {
				// Restores only when onCreate managed to read a value and the current setting
				// differs from it.
				if (savedWifiSleepPolicy != -1234
						&& savedWifiSleepPolicy != Settings.System.getInt(
								getContentResolver(),
								Settings.System.WIFI_SLEEP_POLICY)) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.WIFI_SLEEP_POLICY,
							savedWifiSleepPolicy);
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			Log.i("service", "destroyed.");
		}
		// Runs even after a forceExit start.
		Debug.stopMethodTracing();
		ThreadProfiler.dumpLog();
		super.onDestroy();
	}

	/**
	 * Sets a non-null notification before calling updateNotification, which calls back here only
	 * while the reference is null, so the recursion stops after one level.
	 */
	private void ensureNotification() {
		synchronized (notificationRef) {
			notificationRef.set(new Notification());
		}
		updateNotification();
	}

	/**
	 * Example: if the whole-unit download figure is 120 and the limit is 100, it becomes 100; with
	 * upload 0 the text is the down arrow, "100 ", the unit name and "/S". When both figures are 0
	 * it returns null, so the callers fall back to a fixed string.
	 */
	String buildSpeedText() {
		long down = ByteSize.ofExact(getCurrentRate(true),
				1).getWhole();
		if (getDownloadLimit() != 0 && getDownloadLimit() < down) {
			down = getDownloadLimit();
		}
		long up = ByteSize.ofExact(getCurrentRate(false),
				1).getWhole();

		String text = "";
		if (down > 0) {
			text += getString(R.string.arrow_down) + down + " ";
		}

		if (up > 0) {
			text += getString(R.string.arrow_up) + up + " ";
		}

		if (text.length() > 0) {
			text += ByteSize.unitName(1) + "/S";
		}

		return text.length() > 0 ? text : null;

	}

	/**
	 * Does nothing until torrentManager exists; otherwise it picks icon, title and summary, posts
	 * or cancels the entry, then sets the foreground lock and tells the client.
	 */
	final void updateNotification() {
		if (torrentManager != null) {
			// the reason for a stop is shown as the summary line
			String subtitle = null;
			// Summary priority: all finished, then no storage, no internet, no wifi, no power.
			if (isAllFinished()) {
				subtitle = getString(R.string.paused);
			} else if (noStorage) {
				subtitle = getString(R.string.no_memory_card);
			} else if (internetStopped) {
				subtitle = getString(R.string.no_internet_connection);
			} else if (wifiPaused) {
				subtitle = getString(R.string.no_wifi_connection);
			} else if (powerPaused) {
				subtitle = getString(R.string.no_power_supplied);
			}

			int running = torrentManager.countActive();

			// Starts from the icon that is already posted, so the paused branches can tell whether
			// the paused icon is showing.
			int icon = notificationRef.get() == null ? 0 : notificationRef.get().icon;

			boolean idle = false;
			String statusText = null;

			// noStorage is included because refreshMediaState clears the downloads, which would
			// otherwise make this look idle.
			if (running > 0 || noStorage) {
				boolean done = false;
				if (powerPaused || wifiPaused || internetStopped || noStorage) {
					statusText = getString(R.string.warning);
					Log.i("notify", "set warning");

					// A power stop shows the paused icon, and every other stop reason shows the
					// warning icon.
					icon = powerPaused ? R.drawable.status_paused
							: R.drawable.status_warning;
					done = true;
				}
				if (!done && isAllFinished()) {
					// Already showing as paused: only the title changes, and the summary stays as
					// chosen above.
					if (icon == R.drawable.status_paused) {
						Log.i("notify", "stopped ignored");
						statusText = getString(R.string.paused);
						done = true;
					} else {
						Log.i("notify", "set stopped");
						statusText = getString(R.string.paused);
						subtitle = getString(R.string.notify_paused_title);
						done = true;
						icon = R.drawable.status_paused;
					}
				}

				if (!done && isAllPaused()) {
					if (icon == R.drawable.status_paused) {
						Log.i("notify", "stopped ignored");
						// This early return skips the repost, setForegroundState and
						// sendStatusUpdate.
						return;
					}
					Log.i("notify", "set stopped");
					statusText = getString(R.string.paused);
					subtitle = getString(R.string.notify_paused_title);
					done = true;
					icon = R.drawable.status_paused;
				}

				if (!done) {
					String speedText = buildSpeedText();
					statusText = speedText != null ? speedText
							: getString(R.string.service_downloading);
					// Downloading uses the live speed, or a fixed string when both rates are 0,
					// and the manager's own status as the summary.
					subtitle = torrentManager.getStatusText();
					icon = R.drawable.status_downloading;
				}
			} else {
				Log.i("notify", "set idle");
				idle = true;

				if (alwaysShowIcon) {
					if (notificationRef.get() == null) {
						ensureNotification();
					}

					String speedText = buildSpeedText();
					statusText = speedText != null ? speedText
							: getString(R.string.idle);
					icon = R.drawable.status_empty;
					subtitle = getString(R.string.service_idle);
				} else {
					cancelNotification();
				}
			}

			// After the branches above, an idle service without alwaysShowIcon has no entry; in
			// every other case the entry exists before it is filled in.
			if (idle && !alwaysShowIcon) {
				cancelNotification();
			} else if (notificationRef.get() == null) {
				ensureNotification();
			}

			boolean foreground = false;

			synchronized (notificationRef) {
				Notification notification = notificationRef.get();
				if (notification != null) {
					notification.icon = icon;

					// Ongoing, so the user cannot swipe it away while the service runs.
					notification.flags |= Notification.FLAG_ONGOING_EVENT;

					Intent intent = new Intent(this, MainView.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					RemoteViews contentView = new RemoteViews(
							getPackageName(),
							R.layout.status_bar_notification_view);

					String mainText = getString(R.string.app_name) + " - "
							+ statusText;
					contentView.setTextViewText(R.id.title, mainText);
					if (notifyTextColor != null || colorApplied) {
						int color = notifyTextColor != null ? notifyTextColor
								: getResources().getColor(
										android.R.color.primary_text_dark);
						contentView.setTextColor(R.id.title, color);
						contentView.setTextColor(R.id.summary, color);
						colorApplied = true;
					}
					// When the summary is null, the layout's own summary text stays.
					if (subtitle != null) {
						contentView.setTextViewText(R.id.summary, subtitle);
					}

					contentView.setImageViewResource(R.id.icon,
							notification.icon);
					notification.contentView = contentView;
					notification.contentIntent = PendingIntent
							.getActivity(this, 0, intent, 0);

					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.notify(78428, notification);
					// The lock is held only while the downloading icon shows; warning, paused and
					// idle states release it.
					foreground = notification.icon == R.drawable.status_downloading;
				}
			}
			// Also runs when no notification exists, which releases the lock.
			setForegroundState(foreground);
			sendStatusUpdate();
		}
	}

	/**
	 * Setting the reference to null tells later updates to create a new entry.
	 */
	private void cancelNotification() {
		synchronized (notificationRef) {
			if (notificationRef.get() != null) {
				final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(78428);
				notificationRef.set(null);
			}
		}
	}

	/**
	 * The flags are packed by NotifyFlags into arg1 of a what-11 message; nothing is sent without
	 * a bound client.
	 */
	final void sendStatusUpdate() {
		if (hasClient()) {
			sendToClient(Message.obtain(
					null,
					11,
					new NotifyFlags(isAllPaused(), powerPaused, wifiPaused,
							internetStopped, wifiOnDuringSleep).getFlags(), 0));
		}
	}

	/**
	 * Each receiver gets this service; onCreate registers them and onDestroy unregisters them.
	 */
	BroadcastReceiver powerReceiver = new PowerReceiver(this);
	BroadcastReceiver mediaReceiver = new MediaMountReceiver(this);
	BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
	/**
	 * Set by updateInternetState and cleared by updateWifiState whenever wifi is connected.
	 */
	private boolean internetStopped = false;
	private BroadcastReceiver connectivityReceiver = new NetworkReceiver(this);

	boolean wifiPaused = false;
	boolean powerPaused = false;
	/**
	 * Kept equal to !mediaMounted by onCreate and refreshMediaState.
	 */
	private boolean noStorage = false;
	private boolean forceExit = false;

	private void setForegroundState(boolean val) {
		if (val) {
			PowerStateLock.lock(foregroundId);
		} else {
			PowerStateLock.unlock(foregroundId);
		}
	}

	/**
	 * Tries to resolve and reach a public host within 1000 ms and only logs the result; no flag
	 * changes and every exception is caught.
	 */
	void checkInternetReachable() {
		try {
			InetAddress address = InetAddress.getByName("google.com");
			if (address.isReachable(1000)) {
				Log.i("wifi", "ADDRESS reachable");
			} else {
				Log.i("wifi", "ADDRESS unreachable");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			Log.i("wifi", "unknown host");
		} catch (IOException e) {
			Log.i("wifi", "io exception. " + e);
		}
	}

	void setNotifyTextColor(String val) {
		Log.i("service", "notify text color = " + val);
		// val must not be null; any value other than "default" goes to Color.parseColor, which
		// throws IllegalArgumentException on text it cannot parse.
		notifyTextColor = val.equals("default") ? null : Color.parseColor(val);
	}

	/**
	 * onCreate replaces this with the "maxConnectionsPerDownlaod" preference, whose default is
	 * "64".
	 */
	private int maxConnectionsPerDownload = 32;
	Timestamp bandwidthLimiter = new Timestamp();

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences settings = MainView.getPrefs(this);

		forceExit = MainView.isForceExit(this);
		// stopSelf ends the service; onDestroy checks the same flag and skips teardown of the
		// parts that were never set up.
		if (forceExit) {
			Log.i("service", "start prevented: forceExit");
			stopSelf();
		} else {
			Log.i("service", "started");

			// Integer.parseInt throws NumberFormatException if a stored preference is not a whole
			// number.
			maxConnectionsPerDownload = Integer.parseInt(settings.getString(
					"maxConnectionsPerDownlaod", "64"));
			globalMaxDownload = Integer.parseInt(settings.getString(
					"global_max_download", "0"));
			globalMaxUpload = Integer.parseInt(settings.getString(
					"global_max_upload", "0"));

			alwaysShowIcon = settings.getBoolean("alwaysShowIcon", true);
			setNotifyTextColor(settings
					.getString("notifyTextColor", "default"));
			incomingConnectionsEnabled = settings
					.getBoolean("enableIncomingConnections", true);

			// Opens the listen socket off the main thread.
			new Thread(new OpenListenSocketTask(this)).start();

			// Created before ensureNotification, because updateNotification does nothing while
			// torrentManager is null.
			torrentManager = new DownloadManager(this);

			// Initialised before the first updateNotification can reach setForegroundState.
			PowerStateLock.init(this);

			if (alwaysShowIcon) {
				ensureNotification();
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Initial states are read directly because the receivers only report changes made
			// after registration.
			wifiConnected = info.isConnected();

			Log.i("wifi", "initial state: " + wifiConnected);
			boolean wifiOnly = settings.getBoolean("wifiOnly", false);

			updateWifiState(wifiOnly);

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			internetConnected = networkInfo == null ? false : networkInfo.isConnected();
			Log.i("internet", "initial state: " + internetConnected);

			updateInternetState();

			// Registering a null receiver just returns the sticky battery intent; EXTRA_PLUGGED 0
			// means running on battery.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			onPower = (plugged != 0);

			boolean powerOnly = settings.getBoolean("powerOnly", false);
			updatePowerState(powerOnly);

			registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

			registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));

			registerReceiver(connectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));

			mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

			IntentFilter mediaFilter = new IntentFilter();
			mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry file: URIs, so the filter needs this scheme to match them.
			mediaFilter.addDataScheme("file");

			registerReceiver(mediaReceiver, mediaFilter);

			noStorage = !mediaMounted;
			if (mediaMounted) {
				// Restores on a daemon timer, so onCreate is not held up.
				restoreDownloads(true);
			}

			// Starts all downloads; since lastStopped starts false, only a stopped state pauses
			// here.
			updateNetworkState();
			upnpEnabled = settings.getBoolean("upnp", true);
			natPmpEnabled = settings.getBoolean("natpmp", true);
			lsdEnabled = settings.getBoolean("lsd", true);

			LibTorrent.instance.SetSession(54312, globalMaxUpload, globalMaxDownload);
			LibTorrent.instance.SetProxy(0, "", 0, "", "");
	    	LibTorrent.instance.SetSessionOptions(settings.getBoolean("useDht", false), true, lsdEnabled);
			LibTorrent.instance.SetUPNP(upnpEnabled);
			LibTorrent.instance.SetNATPMP(natPmpEnabled);
			
			
			// Covers the not-stopped case that updateNetworkState skips, so the session is resumed
			// explicitly.
			if (isStopped()) {
				torrentManager.pauseSession();
			} else {
				torrentManager.resumeSession();
			}

			// Saves the user's policy before forcing NEVER, so onDestroy can put it back.
			try {
				savedWifiSleepPolicy = Settings.System.getInt(getContentResolver(),
						Settings.System.WIFI_SLEEP_POLICY);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			Settings.System.putInt(getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
	}

	private boolean upnpEnabled;
	private boolean natPmpEnabled;
	private boolean lsdEnabled;

	/**
	 * true runs the restore asynchronously; false runs torrentManager.restoreDownloads on the
	 * calling thread.
	 */
	void restoreDownloads(boolean firstSessionStarted) {
		if (firstSessionStarted) {
			// A daemon timer runs the restore task once, right away, off the calling thread, and
			// does not keep the process alive.
			Timer restoreTimer = new Timer(true);
			restoreTimer.schedule(new RestoreDownloadsTask(this), 0L);
		} else {
			torrentManager.restoreDownloads();
		}

	}

	/**
	 * Expects mediaMounted to be set already, presumably by the media receiver, before this is
	 * called.
	 */
	protected void refreshMediaState() {
		noStorage = !mediaMounted;
		if (mediaMounted) {
			restoreDownloads(false);
		} else {
			// Losing storage stops every download and drops them from the manager; remounting
			// restores them through restoreDownloads(false).
			torrentManager.stopAll();
			torrentManager.clearDownloads();
		}
		Log.i("media", "media mounted: " + mediaMounted);
	}

	final void updateInternetState() {
		internetStopped = !internetConnected;
		Log.i("internet", "stopped: " + internetStopped);
	}

	/**
	 * Expects a bound client: unlike sendToClient, it reads clientMessengerRef without a null
	 * check and does not clear it on failure.
	 */
	public void sendTorrentToClient(CachedTorrent cachedTorrent) {
		DownloadInfo downloadInfo = new DownloadInfo(
				cachedTorrent);
		Message message = Message.obtain(null, 15, downloadInfo.getTorrentId(), 0);
		message.getData().putParcelable("di", downloadInfo);
		try {
			clientMessengerRef.get().send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The complete, not scanned and not magnet check makes the scan, notice, markComplete and save
	 * happen once per download, since setScanned(true) blocks repeats. Magnet downloads send only
	 * resolveMagnet's status, while others also carry peers, trackers, counts and per-file bytes.
	 * Returns true only if the client accepted the message.
	 */
	boolean sendProgressTo(int torrentId, Messenger client, TorrentDownloader download) {
		float progress = download.getProgress();
		if (download.isComplete() && !download.isScanned()
				&& !download.getTorrent().isMagnet()) {
			torrentManager.scanMedia(download.getTorrent().getTorrentId());
			download.setScanned(true);

			showCompleteNotification(download);

			download.markComplete();
			torrentManager.saveDownload(download);
		}
		// arg2 is RateScale.getScale() once complete, otherwise the progress converted by
		// RateScale.toScaled.
		Message message = Message.obtain(null, 3, torrentId , (download.isComplete() ? RateScale.getScale(): RateScale.toScaled(progress)));
		if (download.getTorrent().isMagnet()) {
			LibTorrent.instance.RefreshAlerts();
			message.getData().putInt("download_status",
					download.resolveMagnet());
		} else {
			saveTorrentState(download);
			message.getData().putInt("download_status",
					download.getState());
	
			message.getData().putParcelableArray("peers", download.getPeers());
	
			message.getData().putParcelableArray("trackers", download.getTrackers());
	
			message.getData().putInt("peers_count", download.getPeersCount());
			message.getData().putInt("seeds_count", download.getSeedsCount());
	
			message.getData().putLongArray("files_bytes", torrentManager.getDownload(torrentId).getFileDownloadInfo());
	
			message.getData().putInt("connected_peers_count", download.getConnectedPeersCount());
			message.getData().putInt("connected_seeds_count", download.getConnectedSeedsCount());
			message.getData().putLong("bytes_uploaded", download.getBytesUploaded());
	
			// The traffic update goes to the bound client in clientMessengerRef, not to the client
			// given here.
			sendTrafficUpdate(torrentId, download.downloadRate, download.getUpSpeed());
	
			if (!download.isComplete()) {
				long rate = download.downloadRate.getMeter(RateType.DOWNLOAD).getRate();
				Log.i("rater", "send " + rate + " for " + download);
				message.getData().putLong("download_rate", rate);
			}
		}
		boolean success = false;
		try {
			client.send(message);
			success = true;
		} catch (RemoteException e) {
			Log.w("service", "unable send to " + message.arg1 + "progress: "
					+ message.arg2);
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Saves only a download that is neither complete nor past its check; for example, a complete
	 * download or one where isCheckDue() is false is not saved.
	 */
	private void saveTorrentState(TorrentDownloader download) {
		
		boolean fullyProcessed = download.isComplete()
				|| (!download.isCheckDue());
		
		if (!fullyProcessed) {
			torrentManager.saveDownload(download);
		}
	}

	/**
	 * Seeds go in arg1 and peers in arg2, with the DHT count in the bundle.
	 */
	public void sendPeersBrief(int taskId, int peers, int seeds, int dht) {
		Log.i("peers brief", "id: " + taskId + ", " + peers + "/" + seeds);
		Message pm = replyMessageRef.get();
		if (pm != null && pm.arg1 == taskId) {
			try {
				Message message = Message.obtain(null,
						9, seeds, peers);
				message.getData().putInt("dhtPeers", dht);
				pm.replyTo.send(message);
			} catch (RemoteException e) {
				replyMessageRef.set(null);
				e.printStackTrace();
			}
		}
	}

	public void sendTrafficUpdate(int id, MeterGroup downloadRate,
			int uploadRate) {
		if (hasClient()) {
			Message message = Message.obtain(null, 13, id, 0);
			// "in" is the meter group's total rate and "out" is the upload rate given by the
			// caller.
			message.getData().putLong("in", downloadRate.getTotalRate());
			message.getData().putLong("out", uploadRate);
			sendToClient(message);
		}
	}

	DownloadManager torrentManager;

	/**
	 * Reads p2pPort, built with P2pPortProvider and 6881, and unboxes it to int.
	 */
	public int getListenPort() {
		return (Integer) p2pPort.getValue();
	}

	/**
	 * Repeated calls with the same argument change nothing; a failed open leaves the field null,
	 * and a close sets it to null even if close throws. Returns the socket now held, or null.
	 */
	public ServerSocket toggleListenSocket(boolean open) {
		if (open) {
			if (listenSocket == null) {
				try {
					listenSocket = new ServerSocket(getListenPort());
					Log.i("listener", "Server socket created: " + listenSocket);
				} catch (IOException e1) {
					listenSocket = null;
					Log.w("listener", "no server socket");
					e1.printStackTrace();
				}
			}
		} else {
			if (listenSocket != null) {
				Log.i("listener", "Server socket closed");
				try {
					listenSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				listenSocket = null;
			}
		}
		return listenSocket;
	}

	void sendToClient(Message message) {
		// Locking keeps a send and the clearing of the reference from interleaving; after a
		// failure hasClient returns false.
		synchronized (clientMessengerRef) {
			Messenger messenger = clientMessengerRef.get();
			if (messenger != null) {
				try {
					messenger.send(message);
				} catch (RemoteException e) {
					clientMessengerRef.set(null);
					e.printStackTrace();
				}
			}
		}
	}

	public int getDownloadLimit() {
		return globalMaxDownload;
	}
	
	/**
	 * Each port value is built from its provider and a fixed number.
	 */
	LazyValue p2pPort = new LazyValue(new P2pPortProvider(this), 6881);
	LazyValue dhtPort = new LazyValue(new DhtPortProvider(this), 43133);
	LazyValue udpTrackerPort = new LazyValue(new UdpTrackerPortProvider(this), 43130);
	TimedLazyValue uploadLimitCheck = new TimedLazyValue(new UploadLimitCheck(this), false, 1000L);
	TimedLazyValue downloadLimitCheck = new TimedLazyValue(new DownloadLimitCheck(this), false, 1000L);
	long lastUpdateTime = 0;
}
