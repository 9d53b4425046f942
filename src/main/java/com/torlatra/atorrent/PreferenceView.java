/*
 * Builds the settings screen from XML and then adjusts it. FeatureCheck decides between a theme
 * default and a click handler on the advanced screen. The incoming-connections entry is removed,
 * the version is shown, and a default download folder is set up and created if missing. onCreate
 * registers a preference listener and a peer-count client. onDestroy undoes both, so it relies on
 * onCreate having finished. onActivityResult takes a picked folder path, and onCreateDialog builds
 * the one dialog this screen can show.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.brute.torrentolite.R;
import com.google.code.dvsrc.FeatureCheck;
import com.torlatra.atorrent.ClientService.PeerSourceCountsClient;
import com.torlatra.atorrent.ClientService.PeerSourceCountsListener;
import com.torlatra.atorrent.utils.AppVersion;
import com.torlatra.atorrent.utils.DeviceUtils;

import java.io.File;

/**
 * Settings screen. It receives DHT peer counts through PeerSourceCountsClient and keeps the text
 * color summary in step with the stored preference.
 */
public class PreferenceView extends PreferenceActivity implements PeerSourceCountsListener
{
	/**
	 * Set in onCreate; onCreateDialog uses it as the context for its dialog builder.
	 */
	public static PreferenceView instance;
	/**
	 * Matched in onActivityResult to recognise results from the folder picker.
	 */
	public static int pathRequestCode = 401;
	EditTextPreference defaultFolderPref;
	PeerSourceCountsClient clientService;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;

	PreferenceScreen advancedPrefScreen;
	/**
	 * One listener shared by the advanced screen and the default folder entry.
	 */
	Preference.OnPreferenceClickListener preferenceClickListener = new PreferenceClickListener(this);
	@Override
	protected void onDestroy() {
		MainView.getPrefs(this).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		// clientService is created in onCreate, so this assumes onCreate completed.
		clientService.unbind();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		/*Load preferences from storage*/
		MainView.getPrefs(this);
		/*Set settings layout*/
		addPreferencesFromResource(R.xml.preferences);
		/*Set custom click listener*/
		if (FeatureCheck.isFeatureEnabled(this))
			((ListPreference) findPreference("themeChange")).setDefaultValue("1");
		else {
			// The advanced screen gets the shared click listener only when FeatureCheck fails.
			advancedPrefScreen = (PreferenceScreen)findPreference("advanced_preferences");
			advancedPrefScreen.setOnPreferenceClickListener(preferenceClickListener);
		}
		/*Hide menu toggle: */
		Preference incomingConnectionPref = findPreference("enableIncomingConnections");
		PreferenceCategory category = (PreferenceCategory)findPreference("downloading_rules");
		// Taken out of its category, so that entry never appears on the screen.
		category.removePreference(incomingConnectionPref);
		/*Format version string*/
		Preference version = (Preference) findPreference("version");
		AppVersion appVer = DeviceUtils.getAppVersion(this);
		version.setTitle(getString(R.string.version, appVer.versionName));
		version.setSummary(getString(R.string.code, appVer.versionCode));
		// Disabled so the version row shows text but cannot be tapped.
		version.setEnabled(false);
		/*Setup the default download folder*/
		defaultFolderPref = (EditTextPreference) findPreference("default_folder");
		// The default is the external storage path plus "/Download", and that directory is created
		// if it does not exist yet.
		defaultFolderPref.setDefaultValue(Environment.getExternalStorageDirectory().getPath()+"/Download");
		if (!(new File(Environment.getExternalStorageDirectory().getPath(), "Download")).exists())
			new File(Environment.getExternalStorageDirectory().getPath(), "Download").mkdir();
	    defaultFolderPref.setDialogLayoutResource(R.layout.def_folder);
	    // Shows the current folder text as the summary; onActivityResult refreshes it after a new
	    // pick.
	    defaultFolderPref.setSummary(defaultFolderPref.getText());
	    defaultFolderPref.setOnPreferenceClickListener(preferenceClickListener);
		/*Setup the license action*/
		findPreference("libTorrent_license").setOnPreferenceClickListener(new LicenseClickListener(this));
        // Preferences are all looked up above before the peer counts client can start calling
        // onPeerSourceCounts.
        clientService = new PeerSourceCountsClient(this, this);
        prefChangeListener = new NotifyTextColorListener(this);
        SharedPreferences prefs = MainView.getPrefs(this);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        // Called once here because the listener reacts only to later changes. Without this call
        // the summary would stay empty until the color is changed.
        updateTextColorSummary(prefs);
	}

    void updateTextColorSummary(SharedPreferences prefs) {
        // Finds the stored value (or "default") in the values array and shows the display name at
        // the same index. Both arrays must therefore list entries in the same order. If the stored
        // value is at index 2, the summary is entry 2 of the names. If nothing matches, the
        // summary is left as it was.
        String selectedTextColor = prefs.getString("notifyTextColor", "default");
        String[] colorValueList = getResources().getStringArray(R.array.notify_text_colors_values);
        for(int index = 0; index < colorValueList.length; index++)
            if (colorValueList[index].equals(selectedTextColor)) {
                String textColor = getResources().getStringArray(R.array.notify_text_colors)[index];
                findPreference("notifyTextColor").setSummary(textColor);
                break;
            }
    }


    @Override
    public void onPeerSourceCounts(int dhtNodes, int lsdPeers) {
        SharedPreferences preferences = MainView.getPrefs(this);
        String summary;
        // With DHT on, the summary shows the node count, or "not available" when the count is 0.
        // With it off, it shows the trackerless-torrents text. For example, DHT on with 0 nodes
        // gives the not-available string.
        boolean enabled = preferences.getBoolean("useDht", false);
        if(enabled)
            summary = dhtNodes > 0 ? getString(R.string.nodes, dhtNodes) : getString(R.string.not_availiable);
        else
            summary = getString(R.string.support_for_trackerless_torrents) ;
        findPreference("useDht").setSummary(summary);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(pathRequestCode == requestCode)
		{
			// The decision rests on the "path" extra, not on resultCode. A null Intent leaves the
			// folder unchanged.
			if(data!= null && data.hasExtra("path"))
			{
				Bundle bundle = data.getExtras();
		    	String path = bundle.getString("path");
		    	defaultFolderPref.setText(path);
		    	defaultFolderPref.setSummary(defaultFolderPref.getText());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id)
    {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         AlertDialog alert;
         
         // Only id 3 builds a dialog; any other id returns null.
         switch(id)
         {
			case 3:
 	  			AlertDialog.Builder noProBuilder = new AlertDialog.Builder(instance);
  	    		noProBuilder.setMessage(R.string.dialog_noPro_summary);
  	    		noProBuilder.setPositiveButton(R.string.menu_string_buy_pro, new PreferenceApplyListener(this));
  	    		noProBuilder.setNegativeButton(R.string.cancel, new DialogCancelListener(this));
  	    		alert = noProBuilder.create();
  	    		alert.setTitle(R.string.dialog_noPro_title);
  	    		break;
 		 default:
             alert = null;
 			break;
         }
         return alert;
    }
}
