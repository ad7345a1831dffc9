/*
 * Specialises the shared calendar grid for audio. Each day cell uses the audio record drawable,
 * and the image is shown only when the application's audio event queue reports an event scheduled
 * at that day's time in milliseconds.
 */
package com.mivoria.mobile.audio.graphics;

import android.content.Context;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.ui.AbstractCalendarAdapter;

import java.util.Calendar;

public class AudioCalendarAdapter extends AbstractCalendarAdapter {

	public AudioCalendarAdapter(Context c, Calendar monthCalendar) {
		super(c, monthCalendar);
	}

	@Override
	protected int getImageResourceId() {
		return R.drawable.audio_record;
	}

	@Override
	protected boolean isImageVisible(Calendar day) {
		return CinixApplication.getInstance().getAudioContainer()
				.getEventQueue().isEventScheduled(day.getTimeInMillis());
	}
}
