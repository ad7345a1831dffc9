/*
 * Turns event-queue items into list rows. Each item wraps an AudioEventQueueEntry: its event gives
 * the title and duration, and its start time gives the date. Rows are recycled through
 * convertView, and the title is disabled once the entry's end time has passed.
 */
package com.mivoria.mobile.audio.model;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.LVModelItem;
import com.mivoria.mobile.common.LVModelObjectItem;

import java.util.List;

/**
 * Rows of the event queue: the event's name, and the entry's time and duration; ended entries in
 * gray.
 */
public class AudioEventQueueAdapter extends ArrayAdapter<LVModelItem> {
	private LayoutInflater inflater;

	public AudioEventQueueAdapter(Context context, List<LVModelItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.audio_event_queue_row, parent,
				false);
		// Every item is cast to an object row wrapping an entry, so this list holds no section
		// items.
		AudioEventQueueEntry entry = (AudioEventQueueEntry) ((LVModelObjectItem) getItem(position)).getObject();
		TextView tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
		tvTitle.setText(entry.getEvent().getName());
		// Compared with the clock only when the row is bound, so an entry that ends while on
		// screen stays enabled until the row is bound again.
		tvTitle.setEnabled(System.currentTimeMillis() < entry.getEndTimeInMilli());
		((TextView) view.findViewById(R.id.textViewInfo)).setText(DateFormat.format("yyyy/MM/dd kk:mm",
				entry.getStartTimeInMilli())
				+ "  "
				+ AudioUtils.generateTimeInfoFromMilli(entry.getEvent().getDurationInSeconds() * 1000L));
		return view;
	}
}
