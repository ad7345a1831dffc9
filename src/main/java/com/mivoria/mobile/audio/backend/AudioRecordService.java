package com.mivoria.mobile.audio.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Records the running event queue entry to a file in the audio directory.
 */
public class AudioRecordService extends Service {
	private static String curFilePath = null;

	/**
	 * @return the path of the file being recorded, or null when idle
	 */
	public static String getCurFilePath() {
		return curFilePath;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
