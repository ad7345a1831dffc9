package com.mivoria.mobile.audio.backend;

import android.content.Context;

/**
 * Holds the audio side of the app: the event queue and the record service's state.
 */
public class AudioContainer {
	private Context context;
	private AudioEventQueue eventQueue;

	public AudioContainer(Context context) {
		this.context = context;
		eventQueue = new AudioEventQueue(context);
		eventQueue.update();
	}

	public AudioEventQueue getEventQueue() {
		return eventQueue;
	}

	public boolean isRecordServiceRunning() {
		return AudioRecordService.getCurFilePath() != null;
	}
}
