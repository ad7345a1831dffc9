/*
 * Holds process-wide state. onCreate stores the instance for getInstance, opens the database,
 * loads the app-interaction map and the service-process list from it, and then builds the audio
 * container. The two loaders read dataSource, so it must be created first, and getInstance returns
 * null until onCreate has run. The map and the list are shared mutable collections handed out
 * directly; CinixDataSource also appends newly inserted processes to the list.
 */
package com.mivoria.mobile.common;

import android.app.Application;

import com.mivoria.mobile.audio.backend.AudioContainer;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.service.ServiceProcess;

import java.util.ArrayList;
import java.util.HashMap;

public class CinixApplication extends Application {
	private static CinixApplication instance;

	private CinixDataSource dataSource;
	private AudioContainer audioContainer;

	/**
	 * Package names of the apps that stop recording while they run.
	 */
	private HashMap<String, Boolean> mapAppsInteraction = new HashMap<String, Boolean>();

	private ArrayList<ServiceProcess> listServiceProcesses = new ArrayList<ServiceProcess>();

	public static CinixApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		dataSource = new CinixDataSource(this);
		fillMapAppsInteraction();
		updateServiceProcesses();
		audioContainer = new AudioContainer(this);
	}

	public CinixDataSource getDataSource() {
		return dataSource;
	}

	public AudioContainer getAudioContainer() {
		return audioContainer;
	}

	public HashMap<String, Boolean> getMapAppsInteraction() {
		return mapAppsInteraction;
	}

	/**
	 * Reloads the apps map from the stored "pkg#pkg#" setting, decrypting a non-empty value.
	 */
	public void fillMapAppsInteraction() {
		// Cleared first, so a reload also drops apps that were removed from the stored setting.
		mapAppsInteraction.clear();
		Setting setting = dataSource
				.selectSettingByKey(CinixDataSource.SETTING_KEY_TOOL_RECORD_STOP_RECORDING_WHILE_APPS_RUNNING);
		// An empty stored value means no apps are chosen, and it is not passed to decryption.
		if (setting == null || setting.getValue().equals("")) {
			return;
		}
		// decryptData returns "" for data it can't decrypt; "" has no "#", so the map stays empty.
		String chosen = AudioUtils.decryptData(setting.getValue());
		int last = 0;
		int index;
		// Each name must end with "#", and text after the last "#" is dropped: "a#b#c" gives the
		// keys "a" and "b".
		while ((index = chosen.indexOf("#", last)) >= 0) {
			mapAppsInteraction.put(chosen.substring(last, index), true);
			last = index + 1;
		}
	}

	public ArrayList<ServiceProcess> getServiceProcesses() {
		return listServiceProcesses;
	}

	/**
	 * Adds the processes stored since the last call; the ones already listed stay the same objects.
	 */
	public void updateServiceProcesses() {
		for (ServiceProcess p : dataSource.selectAllServiceProcesses()) {
			// Matched by id, so process objects already in the list are kept as they are and only
			// ids not yet listed are added.
			if (getServiceProcessById(p.getId()) == null) {
				listServiceProcesses.add(p);
			}
		}
	}

	public ServiceProcess getServiceProcessById(int id) {
		for (ServiceProcess p : listServiceProcesses) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}
}
