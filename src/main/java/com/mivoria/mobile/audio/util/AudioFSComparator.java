package com.mivoria.mobile.audio.util;

import com.mivoria.mobile.audio.backend.AudioInfo;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders files newest first by the creation time of their audio info, or by their last
 * modified time when they have none.
 */
public class AudioFSComparator implements Comparator<File> {
	private HashMap<String, AudioInfo> mapAudioInfos;

	public AudioFSComparator(HashMap<String, AudioInfo> mapAudioInfos) {
		this.mapAudioInfos = mapAudioInfos;
	}

	private long getTime(File file) {
		AudioInfo info = mapAudioInfos.get(file.getAbsolutePath());
		return info != null ? info.getCreateTime() : file.lastModified();
	}

	@Override
	public int compare(File lhs, File rhs) {
		return Long.compare(getTime(rhs), getTime(lhs));
	}
}
