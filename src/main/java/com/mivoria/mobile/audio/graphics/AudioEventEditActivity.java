/*
 * Fills in the hooks of AbstractEventEditActivity for recording events: the type value, a spinner
 * of the formats from AudioUtils, the copying of the chosen format and task id into the event
 * before it is written to the database, and the calendar screen used for picking dates.
 */
package com.mivoria.mobile.audio.graphics;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.ui.AbstractEventEditActivity;

import java.util.Arrays;

/**
 * Creates or edits a recording event; its option is the audio format.
 */
public class AudioEventEditActivity extends AbstractEventEditActivity {

	@Override
	protected int getEventType() {
		// The event type this screen supplies to the shared editor.
		return 1;
	}

	@Override
	protected void initGUI() {
		Spinner spinner = (Spinner) findViewById(R.id.spinnerOption);
		final String formats[] = AudioUtils.getAudioFormats();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formats);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A format missing from the list, such as an empty one, gives index -1, which is clamped
		// so the first format is selected.
		spinner.setSelection(Math.max(0, Arrays.asList(formats).indexOf(format)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				format = formats[pos];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void processEventBeforeUpdateDB() {
		// The inherited format and idTask fields are copied into the event here because the shared
		// editor writes the event to the database after this hook.
		curEvent.setFormat(format);
		curEvent.setIdTask(idTask);
	}

	@Override
	protected Class<?> getCalendarActivityClass() {
		return AudioEventScheduleCalendarActivity.class;
	}
}
