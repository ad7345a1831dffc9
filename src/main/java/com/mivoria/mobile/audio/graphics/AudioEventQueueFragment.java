/*
 * Lists the enabled entries of the application-wide audio event queue. On resume it scrolls to the
 * first entry that has not ended and starts a timer task that fires every second. refresh refills
 * the list on the UI thread and notifies the adapter. Tapping an entry whose end time has passed
 * opens its recording; other taps do nothing.
 */
package com.mivoria.mobile.audio.graphics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mivoria.mobile.common.ui.AdFrontFragment;

import java.util.ArrayList;
import java.util.Timer;

public class AudioEventQueueFragment extends AdFrontFragment implements RuntimeUpdator, AdapterView.OnItemClickListener {

	// ********************************************************
	// GUI section
	private ListView lvQueue;
	/**
	 * A new adapter is built on each resume around listItems.
	 */
	private AudioEventQueueAdapter adapter;
	/**
	 * Cleared and refilled in place, never replaced, so the same list object is passed to each new
	 * adapter.
	 */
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
		// onCreate runs before onCreateView and onResume, which both depend on the list and queue
		// set here.
		super.onCreate(savedInstanceState);

		// list items
		listItems = new ArrayList<LVModelItem>();

		// queue object
		queue = CinixApplication.getInstance().getAudioContainer().getEventQueue();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.audio_event_queue, container, false);

		// list view and on item click listener
		lvQueue = (ListView) view.findViewById(R.id.listViewQueue);
		// The fragment handles item clicks itself through onItemClick.
		lvQueue.setOnItemClickListener(this);

		// empty view
		lvQueue.setEmptyView(view.findViewById(R.id.textViewEmpty));

		return view;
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
		adapter = new AudioEventQueueAdapter(getActivity(), listItems);
		lvQueue.setAdapter(adapter);

		// set selection
		int firstNonOldIndex = getFirstNonOldItem();
		if (firstNonOldIndex >= 0) {
			lvQueue.setSelection(firstNonOldIndex);
		}

		// runtime updator
		timerUpdator = new Timer();
		// The first run comes after one second, then one per second, on the Timer's own thread.
		timerUpdator.schedule(new RuntimeUpdatorTimerTask(this), 1000, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop runtime updator
		if (timerUpdator != null) {
			// A cancelled Timer cannot be reused, so it is nulled here and onResume creates a new
			// one; no ticks run while paused.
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
			if (item.isSection()) {
				// skip
			} else {
				LVModelObjectItem o = (LVModelObjectItem) item;
				AudioEventQueueEntry entry = (AudioEventQueueEntry) o.getObject();
				// The end time is the start plus the duration in ms; 1000L keeps the product in
				// long. Example: start 5000, 90 s gives 95000.
				long et = entry.getStartTimeInMilli() + entry.getEvent().getDurationInSeconds() * 1000L;
				// The comparison is strict, so an entry ending exactly now counts as ended.
				if (now < et) {
					return i;
				}
			}
		}
		// Returned for an empty list or when every entry has ended; onResume then leaves the
		// selection unchanged.
		return -1;
	}

	private void fillItems() {
		// Clearing first stops each timer refresh from adding duplicates.
		listItems.clear();
		for (AudioEventQueueEntry entry : queue.getListEntries()) {
			// Disabled events are left out, so list positions do not match queue positions.
			if (!entry.getEvent().isEnabled())
				continue;
			listItems.add(new LVModelObjectItem(entry));
		}
	}

	public void refresh() {
		// Posts to the UI thread because the caller may be the Timer thread; adapter changes must
		// happen there.
		getActivity().runOnUiThread(new Runnable() {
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
		// The cast holds because fillItems adds only LVModelObjectItem entries, so position
		// indexes listItems directly.
		LVModelObjectItem item = (LVModelObjectItem) listItems.get(position);
		AudioEventQueueEntry entry = (AudioEventQueueEntry) item.getObject();
		long now = System.currentTimeMillis();
		// Uses >=, so an entry ending exactly now can already be opened.
		if (now >= entry.getEndTimeInMilli()) {
			// start playing audio directly to the point
			AudioUtils.gotoAudio(getActivity(), entry);
		}
	}

}
