package com.mivoria.mobile.common.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.mivoria.mobile.audio.backend.AudioEvent;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;

import java.util.HashMap;

/**
 * A day view as a screen of its own: it hosts one AbstractDayViewFragment, which does the work
 * and calls back this activity's abstract methods. Before each call the fragment's state is
 * copied into the fields below, so subclasses use them as a fragment subclass would.
 */
public abstract class AbstractDayViewActivity extends CommonActionBarActivity {
	protected AudioEvent eventBeingAdded;
	protected View boxBeingAdded;
	protected FrameLayout layerEntries;
	protected HashMap<View, AudioEventQueueEntry> mapViews;
	protected View entryView;
	protected AlertDialog dialog;
	protected boolean adjustScroll = true;

	private DayFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = new DayFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			fragment = (DayFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	public void refreshDayView() {
		fragment.adjustScroll = adjustScroll;
		fragment.refreshDayView();
		pull(fragment);
	}

	private void pull(DayFragment f) {
		eventBeingAdded = f.eventBeingAdded;
		boxBeingAdded = f.boxBeingAdded;
		layerEntries = f.layerEntries;
		mapViews = f.mapViews;
		entryView = f.entryView;
		dialog = f.dialog;
		adjustScroll = f.adjustScroll;
	}

	public abstract int getEventType();

	protected abstract View preprocessCreateEventDialog(View view);

	protected abstract View preprocessUpdateEventDialog(View view);

	protected abstract Class<?> getEventEditActivityClass();

	protected abstract void initEventForEdit(View v);

	/**
	 * The hosted day view, passing its callbacks to the activity.
	 */
	public static class DayFragment extends AbstractDayViewFragment {
		private AbstractDayViewActivity host() {
			AbstractDayViewActivity activity = (AbstractDayViewActivity) getActivity();
			activity.pull(this);
			return activity;
		}

		@Override
		public int getEventType() {
			return host().getEventType();
		}

		@Override
		protected View preprocessCreateEventDialog(View view) {
			return host().preprocessCreateEventDialog(view);
		}

		@Override
		protected View preprocessUpdateEventDialog(View view) {
			return host().preprocessUpdateEventDialog(view);
		}

		@Override
		protected Class<?> getEventEditActivityClass() {
			return host().getEventEditActivityClass();
		}

		@Override
		protected void initEventForEdit(View v) {
			host().initEventForEdit(v);
		}
	}
}
