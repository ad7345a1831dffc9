package com.mivoria.mobile.audio.backend;

/**
 * One occurrence of an event: the event's duration from a start time.
 */
public class AudioEventQueueEntry {
	private AudioEvent event;
	private long startTimeInMilli;

	public AudioEventQueueEntry(AudioEvent event, long startTimeInMilli) {
		this.event = event;
		this.startTimeInMilli = startTimeInMilli;
	}

	public AudioEvent getEvent() {
		return event;
	}

	public long getStartTimeInMilli() {
		return startTimeInMilli;
	}

	public long getEndTimeInMilli() {
		return startTimeInMilli + event.getDurationInSeconds() * 1000L;
	}
}
