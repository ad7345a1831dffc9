/*
 * Sorts ApplicationInfo entries alphabetically, ignoring case, by the label PackageManager
 * reports. The manager is asked for both labels on each comparison.
 */
package com.mivoria.mobile.audio.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

/**
 * Orders installed apps by their label.
 */
public class AudioInstalledAppComparator implements Comparator<ApplicationInfo> {
	private PackageManager pm;

	public AudioInstalledAppComparator(PackageManager pm) {
		this.pm = pm;
	}

	@Override
	public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
		return pm.getApplicationLabel(lhs).toString().compareToIgnoreCase(pm.getApplicationLabel(rhs).toString());
	}
}
