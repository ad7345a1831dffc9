package com.mivoria.mobile.audio.graphics;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEventQueue;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;
import com.mivoria.mobile.audio.model.AudioEventQueueAdapter;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.LVModelItem;
import com.mivoria.mobile.common.LVModelObjectItem;
import com.mivoria.mobile.common.RuntimeUpdator;
import com.mivoria.mobile.common.async.RuntimeUpdatorTimerTask;
import com.mivoria.mobile.common.ui.AdFrontActivity;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Shows the current audio event queue, listing its enabled entries and
 * refreshing the list every second.
 */
public class AudioEventQueueActivity extends AdFrontActivity implements RuntimeUpdator, AdapterView.OnItemClickListener {
	// ********************************************************
	// GUI section
	private ListView lvQueue;
	private AudioEventQueueAdapter adapter;
	private ArrayList<LVModelItem> listItems;

	// ********************************************************
	// runtime section
	private Timer timerUpdator;

	// ********************************************************
	// audio section
	private AudioEventQueue queue;

	// ********************************************************
	// methods, constructor and initialization
	// ********************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_event_queue);

		// lvQueue and list items
		lvQueue = (ListView) findViewById(R.id.listViewQueue);
		// Created once and refilled in place, so the adapter and refresh share the same list.
		listItems = new ArrayList<LVModelItem>();

		// queue object
		queue = CinixApplication.getInstance().getAudioContainer().getEventQueue();

		// list view on item click listener
		lvQueue.setOnItemClickListener(this);

		// empty view
		lvQueue.setEmptyView(findViewById(R.id.textViewEmpty));
	}

	// ********************************************************
	// lifecycle
	// ********************************************************
	@Override
	public void onResume() {
		super.onResume();

		// get list entries from queue
		fillItems();

		// load adapter
		adapter = new AudioEventQueueAdapter(this, listItems);
		// A new adapter is built on every resume over that same list.
		lvQueue.setAdapter(adapter);

		// set selection
		int firstNonOldIndex = getFirstNonOldItem();
		if (firstNonOldIndex >= 0) {
			lvQueue.setSelection(firstNonOldIndex);
		}

		// runtime updator
		timerUpdator = new Timer();
		// First run after one second, then every second. Timer tasks run on the Timer's own
		// thread, which is why refresh posts to the UI thread.
		timerUpdator.schedule(new RuntimeUpdatorTimerTask(this), 1000, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop runtime updator
		if (timerUpdator != null) {
			// Cancelled here and recreated in onResume, so only one timer runs while visible. The
			// null check covers a pause without a prior resume.
			timerUpdator.cancel();
			timerUpdator = null;
		}
	}

	/**
	 * Get the index of the first entry in the list that has not ended yet.
	 * 
	 * @return the index, or -1 if there is none
	 */
	private int getFirstNonOldItem() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < listItems.size(); ++i) {
			LVModelItem item = listItems.get(i);
			// Section rows hold no entry.
			if (item.isSection()) {
				// skip
			} else {
				LVModelObjectItem o = (LVModelObjectItem) item;
				AudioEventQueueEntry entry = (AudioEventQueueEntry) o.getObject();
				// Example: a 90 s event ends at start + 90,000 ms. The 1000L avoids int overflow.
				long et = entry.getStartTimeInMilli() + entry.getEvent().getDurationInSeconds() * 1000L;
				if (now < et) {
					return i;
				}
			}
		}
		return -1;
	}

	private void fillItems() {
		listItems.clear();
		for (AudioEventQueueEntry entry : queue.getListEntries()) {
			// Disabled events are left out, so list positions differ from queue positions.
			if (!entry.getEvent().isEnabled())
				continue;
			listItems.add(new LVModelObjectItem(entry));
		}
	}

	public void refresh() {
		runOnUiThread(new Runnable() {
			public void run() {
				fillItems();
				adapter.notifyDataSetChanged();
			}
		});
	}

	// ********************************************************
	// on click listener
	// ********************************************************
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The cast holds because fillItems adds only object items.
		LVModelObjectItem item = (LVModelObjectItem) listItems.get(position);
		AudioEventQueueEntry entry = (AudioEventQueueEntry) item.getObject();
		long now = System.currentTimeMillis();
		// Only entries that have ended open their audio. Clicks on upcoming ones do nothing.
		if (now >= entry.getEndTimeInMilli()) {
			// start playing audio directly to the point
			AudioUtils.gotoAudio(AudioEventQueueActivity.this, entry);
		}
	}

}
