/*
 * Reacts to each changed setting by writing the value back into MainView's preferences, logging
 * it, and sending most of them to the client service under a numeric code. Booleans go through
 * sendSettingFlag and numbers through sendSetting. Port and rate-limit entries are first passed to
 * MainView.validateNumberPref and then read again. Some keys also change UI state: turning off the
 * Wi-Fi-only or power-only rule hides the matching status row, and a theme change restarts the
 * main screen or is refused when FeatureCheck reports the feature off. Keys not listed are
 * ignored.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.ListPreference;
import android.util.Log;

import com.google.code.dvsrc.FeatureCheck;

class PreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final MainView mainView;

	PreferencesChangeListener(MainView mainView) {
		this.mainView = mainView;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {

		Log.i("preference", "service got settings changed!!" + ": " + key);

		if (key.equals("wifiOnly")) {
			boolean wifiOnly = sharedPrefs.getBoolean(key, false);
			saveBoolean(key, wifiOnly);
			Log.i("preference", "wifi changed: " + wifiOnly);
			mainView.clientService.sendSettingFlag(6, wifiOnly);
			// With the rule off, the NoWifiConnection notice no longer applies, so its row is
			// hidden; switching the rule on shows nothing here.
			if (!wifiOnly) {
				MainView.getInfoAdapter().setItemVisible(NotifyType.NoWifiConnection, false);
			}

		} else if (key.equals("powerOnly")) {
			boolean power = sharedPrefs.getBoolean(key, false);
			saveBoolean(key, power);
			Log.i("preference", "power only changed: " + power);
			mainView.clientService.sendSettingFlag(1, power);
			if (!power) {
				MainView.getInfoAdapter().setItemVisible(NotifyType.NoExternalPower, false);
			}
		} else if (key.equals("useDht")) {
			boolean dht = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, dht);
			Log.i("preference", "use DHT changed: " + dht);
			mainView.clientService.sendSettingFlag(4, dht);
		} else if (key.equals("enableIncomingConnections")) {
			boolean enable_inc = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, enable_inc);
			Log.i("preference", "enable inc. conn.: " + enable_inc);
			mainView.clientService.sendSettingFlag(5, enable_inc);
		} else if (key.equals("alwaysShowIcon")) {
			boolean alwaysShowIcon = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, alwaysShowIcon);
			Log.i("preference", "alwaysShowIcon: " + alwaysShowIcon);
			mainView.clientService.sendSettingFlag(7, alwaysShowIcon);
		} else if (key.equals("notifyTextColor")) {
			String notifyTextColor = sharedPrefs.getString(key, "default");
			saveString(key, notifyTextColor);
			Log.i("preference", "notifyTextColor: " + notifyTextColor);
			// Unlike the other settings, the colour goes out as a raw Message with what = 6 and
			// arg1 = 8, with the colour string in its data bundle under "color".
			Message msg = Message.obtain(null, 6, 8, 0);
			msg.getData().putString("color", notifyTextColor);
			mainView.clientService.sendMessage(msg);
		} else if (key.equals("maxConnectionsPerDownlaod")) {
			// parseInt needs the stored string to be numeric; the default "64" is used only when
			// the key is absent.
			int maxConnectionsPerDownlaod = Integer.parseInt(sharedPrefs
					.getString(key, "64"));
			saveString(key, String.valueOf(maxConnectionsPerDownlaod));
			Log.i("preference",
					"max conns per download: " + maxConnectionsPerDownlaod);
			mainView.clientService.sendSetting(9, maxConnectionsPerDownlaod);
		} else if (key.equals("p2p_port")) {
			String temp = sharedPrefs.getString(key, "6881");
			// The key is read again after validateNumberPref, so any value that call stores is
			// what gets parsed, saved and sent. The call gets the limits 5, 1024 and 65535 and the
			// fallback 6881.
			mainView.validateNumberPref(temp, key, 5, 1024, 65535, 6881);
			int P2P_Port = Integer.parseInt(sharedPrefs.getString(key, "6881"));
			saveString(key, String.valueOf(P2P_Port));
			Log.i("preference", "p2p port: " + P2P_Port);
			mainView.clientService.sendSetting(10, P2P_Port);

		} else if (key.equals("dht_port")) {
			String temp = sharedPrefs.getString(key, "43133");
			mainView.validateNumberPref(temp, key, 5, 1024, 65535, 43133);
			int DHT_Port = Integer.parseInt(sharedPrefs.getString(key, "43133"));
			saveString(key, String.valueOf(DHT_Port));
			Log.i("preference", "dht port: " + DHT_Port);
			mainView.clientService.sendSetting(11, DHT_Port);

		} else if (key.equals("udp_tracker_port")) {
			String temp = sharedPrefs.getString(key, "0");
			mainView.validateNumberPref(temp, key, 5, 1024, 65535, 43130);
			int UDP_TRACKER_Port = Integer.parseInt(sharedPrefs.getString(key,
					"43130"));
			saveString(key, String.valueOf(UDP_TRACKER_Port));
			Log.i("preference", "udp tracker port: " + UDP_TRACKER_Port);
			mainView.clientService.sendSetting(12, UDP_TRACKER_Port);

		} else if (key.equals("global_max_download")) {
			String temp = sharedPrefs.getString(key, "0");
			mainView.validateNumberPref(temp, key, 6, 0, 999999, 0);
			int GLOBAL_MAX_DOWNLOAD = Integer.parseInt(sharedPrefs.getString(
					key, "0"));
			saveString(key, String.valueOf(GLOBAL_MAX_DOWNLOAD));
			Log.i("preference", "global_max_download: "
					+ GLOBAL_MAX_DOWNLOAD);
			mainView.clientService.sendSetting(13, GLOBAL_MAX_DOWNLOAD);
			// MainView keeps the download limit multiplied by 1024. An entry of 50 becomes 51200,
			// and 0 stays 0.
			MainView.globalMaxDownload = GLOBAL_MAX_DOWNLOAD * 1024;
		} else if (key.equals("global_max_upload")) {
			String temp = sharedPrefs.getString(key, "0");
			mainView.validateNumberPref(temp, key, 6, 0, 999999, 0);
			int GLOBAL_MAX_UPLOAD = Integer.parseInt(sharedPrefs.getString(key,
					"0"));
			saveString(key, String.valueOf(GLOBAL_MAX_UPLOAD));
			Log.i("preference", "global_max_upload: " + GLOBAL_MAX_UPLOAD);
			mainView.clientService.sendSetting(14, GLOBAL_MAX_UPLOAD);
		} else if (key.equals("default_folder")) {
			// The folder is only stored; no setting is sent to the service for it.
			String default_folder = sharedPrefs.getString(key,
					"/mnt/sdcard/Download");
			saveString(key, String.valueOf(default_folder));
			Log.i("preference", "default_folder: " + default_folder);
		} else if (key.equals("autorun")) {
			// Autorun is only stored; the service is not told about it here.
			boolean autorun = sharedPrefs.getBoolean(key, false);
			saveBoolean(key, autorun);
			Log.i("preference", "autorun: " + autorun);
		} else if (key.equals("upnp")) {
			boolean upnp = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, upnp);
			Log.i("preference", "upnp: " + upnp);
			mainView.clientService.sendSettingFlag(16, upnp);
		} else if (key.equals("natpmp")) {
			boolean natpmp = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, natpmp);
			Log.i("preference", "natpmp: " + natpmp);
			mainView.clientService.sendSettingFlag(17, natpmp);
		} else if (key.equals("lsd")) {
			boolean lsd = sharedPrefs.getBoolean(key, true);
			saveBoolean(key, lsd);
			Log.i("preference", "lsd: " + lsd);
			mainView.clientService.sendSettingFlag(18, lsd);
		} else if (key.equals("themeChange")) {
			int theme_mode = Integer.parseInt(sharedPrefs.getString(key, "0"));
			saveString(key, String.valueOf(theme_mode));
			// Without the feature, choosing theme 1 resets the list preference to "0" and shows
			// dialog 3 of the preference screen. The theme in use stays unchanged.
			if (!FeatureCheck.isFeatureEnabled(MainView.instance)) {
				if (theme_mode == 1) {
					((ListPreference) PreferenceView.instance
							.findPreference(key)).setValue("0");
					PreferenceView.instance.showDialog(3);
				}
			} else {
				MainView.themeMode = theme_mode;
				// Activity.recreate exists only from API 11. On older systems MainView and the
				// preference screen are finished and MainView is started afresh.
				if (mainView.sdkVersion < 11) {
					MainView.instance.finish();
					Intent intent = new Intent(PreferenceView.instance,
							MainView.class);
					mainView.startActivity(intent);
					PreferenceView.instance.finish();
				} else
					mainView.recreate();
				Log.i("preference", "theme change: " + theme_mode);
			}
		}
	}

	/**
	 * Both helpers commit synchronously, so each value is written before the matching setting is
	 * sent to the service.
	 */
	private void saveString(String key, String value) {
		SharedPreferences.Editor prefs = MainView.getPrefs(mainView).edit();
		prefs.putString(key, value);
		prefs.commit();

	}

	private void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor prefs = MainView.getPrefs(mainView).edit();
		prefs.putBoolean(key, value);
		prefs.commit();
	}

}
