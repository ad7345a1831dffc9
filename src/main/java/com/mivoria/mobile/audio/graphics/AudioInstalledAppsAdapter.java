package com.mivoria.mobile.audio.graphics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;

import java.util.HashMap;
import java.util.List;

/**
 * Checkbox list of installed apps. Checked package names are kept in mapChosenApps, which the
 * activity reads when saving.
 */
public class AudioInstalledAppsAdapter extends ArrayAdapter<ApplicationInfo> {
	private Context context;
	private List<ApplicationInfo> listApps;
	private PackageManager pm;

	private HashMap<String, Boolean> mapChosenApps;

	public AudioInstalledAppsAdapter(Context context,
			List<ApplicationInfo> objects) {
		super(context, R.layout.audio_installed_apps_row, objects);
		this.context = context;
		listApps = objects;
		pm = context.getPackageManager();
		mapChosenApps = new HashMap<String, Boolean>();
		updateMapChosenApps();
	}

	public HashMap<String, Boolean> getMapChosenApps() {
		return mapChosenApps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so no listener from
		// another row carries over.
		View view = inflater.inflate(R.layout.audio_installed_apps_row,
				parent, false);
		final ApplicationInfo app = listApps.get(position);
		ImageView iv = (ImageView) view.findViewById(R.id.imageViewIcon);
		iv.setImageDrawable(pm.getApplicationIcon(app));
		TextView tvLabel = (TextView) view.findViewById(R.id.textViewLabel);
		tvLabel.setText(pm.getApplicationLabel(app));
		TextView tvPackage = (TextView) view.findViewById(R.id.textViewPackage);
		tvPackage.setText(app.packageName);

		CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxApp);
		// The listener is attached before setChecked, so setChecked fires it. It then writes the
		// map's own state back, leaving the map unchanged.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mapChosenApps.put(app.packageName, true);
				} else {
					mapChosenApps.remove(app.packageName);
				}
			}
		});
		Boolean res = mapChosenApps.get(app.packageName);
		if (res != null && res) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		return view;
	}

	/**
	 * Reloads the choice from the saved setting, replacing any unsaved checks.
	 */
	public void updateMapChosenApps() {
		mapChosenApps.clear();
		Setting setting = CinixApplication.getInstance().getDataSource().selectSettingByKey(CinixDataSource.SETTING_KEY_TOOL_RECORD_STOP_RECORDING_WHILE_APPS_RUNNING);
		if (setting != null) {
			String chosen = setting.getValue();
			// An empty value was stored without encryption, so it is not decrypted.
			if (!chosen.equalsIgnoreCase("")) {
				chosen = AudioUtils.decryptData(chosen);
			}
			
			// package names are stored separated by '#'
			int last = 0;
			int index;
			// Only parts followed by '#' are read. "a#b" yields just "a", and an empty value
			// yields nothing.
			while ((index = chosen.indexOf("#", last)) >= 0) {
				String part = chosen.substring(last, index);
				mapChosenApps.put(part, true);
				last = index + 1;
			}
		}
	}
}
