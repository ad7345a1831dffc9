/*
 * Fragment form of the audio day view, built on AbstractDayViewFragment, with getActivity() as
 * context wherever the activity version uses itself. AudioDayViewActionBarActivity's pager creates
 * one per page with a "date" argument. The create dialog offers a format spinner and checks the
 * title. It asks the shared event queue for a conflict, then either drops the provisional box or
 * inserts the event as type 1, refreshes the queue and redraws the day. The update dialog shows
 * the format and exposes the go-to-audio button only after the entry's end time.
 */
package com.mivoria.mobile.audio.graphics;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEvent;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.ui.AbstractDayViewFragment;

public class AudioDayViewFragment extends AbstractDayViewFragment {

	// ****************************************************************
	// option things

	private String format;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public int getEventType() {
		// Matches the type 1 passed to insertAudioEvent when a new event is stored.
		return 1;
	}

	// ****************************************************************
	// methods that should be overriden by sub classes

	@Override
	protected View preprocessCreateEventDialog(final View view) {
		// set format stuff
		((TextView) view.findViewById(R.id.textViewOption)).setText("Format:");
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerOption);
		// An empty formats array would make formats[0] throw, so at least one format is required.
		final String formats[] = AudioUtils.getAudioFormats();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, formats);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		// Starts format equal to the first spinner item, so Create has a value even before any
		// selection callback.
		format = formats[0];
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// The adapter wraps formats, so a spinner position is also an index into that
				// array.
				format = formats[pos];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// bind create button
		Button buttonCreate = (Button) view.findViewById(R.id.buttonCreate);
		buttonCreate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				EditText etTitle = (EditText) view.findViewById(R.id.editTextTitle);
				String title = etTitle.getText().toString();
				// Only a completely empty title fails this check.
				if (title.equals("")) {
					Toast.makeText(getActivity(), "No title set", Toast.LENGTH_SHORT).show();
				} else if (title.indexOf("#") >= 0) {
					// A # anywhere in the title blocks creation.
					Toast.makeText(getActivity(), "Title can not include #", Toast.LENGTH_LONG).show();
				} else {
					// set remaining fields
					eventBeingAdded.setName(title);
					// Must be set before constructConfig; getConfig, called after it, is what the
					// database receives.
					eventBeingAdded.setFormat(format);

					// construct config
					eventBeingAdded.constructConfig();

					// 1. check for conflict
					CinixApplication cinixApp = CinixApplication.getInstance();
					// A null return means no clash. Otherwise the drawn box is removed and the
					// clashing event's name is shown.
					AudioEvent conflictEvent = cinixApp.getAudioContainer().getEventQueue()
							.checkConflict(null, eventBeingAdded);
					if (conflictEvent != null) {
						layerEntries.removeView(boxBeingAdded); // remove
						// the box
						Toast.makeText(getActivity(), "Conflict with event '" + conflictEvent.getName() + "'",
								Toast.LENGTH_SHORT).show();
					} else {
						// 2. store to the database
						int eventId = (int) cinixApp.getDataSource().insertAudioEvent(1,
								eventBeingAdded.getConfig());
						// Stores the inserted row's id on the event.
						eventBeingAdded.setId(eventId);

						// 3. add to the queue
						cinixApp.getAudioContainer().getEventQueue().update();

						// 4. Also create a box from this event.

						adjustScroll = false;
						refreshDayView();
					}

					// Closes the dialog only once a title passed both checks, whether or not a
					// conflict occurred.
					dialog.dismiss();
				}
			};
		});

		return view;
	}

	@Override
	protected View preprocessUpdateEventDialog(View view) {
		// set option name
		((TextView) view.findViewById(R.id.textViewOption)).setText("Format:");
		// Finds the queue entry behind the tapped view through the base class's map.
		final AudioEventQueueEntry entry = mapViews.get(entryView);

		// set option content
		TextView tvContent = (TextView) view.findViewById(R.id.textViewContent);
		tvContent.setText(entry.getEvent().getFormat());

		// show go to audio panel only once the event has ended
		LinearLayout panelGoto = (LinearLayout) view.findViewById(R.id.linearLayoutGoToAudio);
		long now = System.currentTimeMillis();
		// The panel stays hidden while now is at or before the end time, for example exactly at
		// the end; it appears after that.
		if (now <= entry.getEndTimeInMilli()) {
			panelGoto.setVisibility(View.GONE);
		} else {
			panelGoto.setVisibility(View.VISIBLE);

			// set go to audio button logic
			Button buttonGoto = (Button) view.findViewById(R.id.buttonGoToAudio);
			buttonGoto.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					gotoAudio(entry);
					dialog.dismiss();
				}
			});
		}

		return view;
	}

	private void gotoAudio(AudioEventQueueEntry entry) {
		// Passes the hosting activity as the context.
		AudioUtils.gotoAudio(getActivity(), entry);
	}

	@Override
	protected Class<?> getEventEditActivityClass() {
		return AudioEventEditActivity.class;
	}

	@Override
	protected void initEventForEdit(View v) {
		// get spinner options from v
		Spinner spinner = (Spinner) v.findViewById(R.id.spinnerOption);
		String format = (String) spinner.getSelectedItem();
		// Takes the format from the spinner's current selection, not from the format field.
		eventBeingAdded.setFormat(format);
	}

}
