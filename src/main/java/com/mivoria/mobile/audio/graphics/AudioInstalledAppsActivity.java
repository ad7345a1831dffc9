package com.mivoria.mobile.audio.graphics;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioInstalledAppComparator;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick installed apps, sorted by AudioInstalledAppComparator, and saves the choice
 * as a setting.
 */
public class AudioInstalledAppsActivity extends CommonActionBarActivity {
	private ListView lvApps;

	private AudioInstalledAppsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_installed_apps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lvApps = (ListView) findViewById(R.id.listViewApps);

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> listApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		Collections.sort(listApps, new AudioInstalledAppComparator(pm));
		adapter = new AudioInstalledAppsAdapter(this, listApps);
		lvApps.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_act_installed_apps_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.action_save:
			HashMap<String, Boolean> map = adapter.getMapChosenApps();
			String value = "";
			// Each package name is followed by '#', for example "a.b#c.d#". The trailing '#' is
			// needed because the reader only takes terminated parts.
			for (String app : map.keySet()) {
				value += app + "#";
			}
			// An empty choice is stored as an empty string without encryption, and the reader
			// skips decryption for it.
			if (!value.equalsIgnoreCase("")) {
				value = AudioUtils.encryptData(value);
			}

			CinixApplication
					.getInstance()
					.getDataSource()
					.insertOrUpdateSetting(
							CinixDataSource.SETTING_KEY_TOOL_RECORD_STOP_RECORDING_WHILE_APPS_RUNNING,
							value);
			// Reloads the application's cached apps map so the saved choice takes effect.
			CinixApplication.getInstance().fillMapAppsInteraction();
			finish();

			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
