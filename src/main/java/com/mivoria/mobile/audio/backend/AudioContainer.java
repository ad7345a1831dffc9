package com.mivoria.mobile.audio.backend;

import android.content.Context;

/**
 * Holds the audio side of the app.
 */
public class AudioContainer {
	private Context context;

	public AudioContainer(Context context) {
		this.context = context;
	}

	public boolean isRecordServiceRunning() {
		return AudioRecordService.getCurFilePath() != null;
	}
}
