package com.mivoria.mobile.common.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEvent;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The time line of the day in the "date" argument (AudioUtils.dateFormat), a box per entry of
 * the queue on that day. A tap on an hour starts a new one-hour event there and shows the create
 * dialog; a tap on a box shows the update dialog of its entry. Subclasses fill the dialogs.
 */
public abstract class AbstractDayViewFragment extends Fragment implements View.OnClickListener {
	protected AudioEvent eventBeingAdded;
	protected View boxBeingAdded;
	protected FrameLayout layerEntries;
	protected HashMap<View, AudioEventQueueEntry> mapViews = new HashMap<View, AudioEventQueueEntry>();
	protected View entryView;
	protected AlertDialog dialog;
	/**
	 * Whether refreshDayView scrolls to the day's first entry (or 08:00).
	 */
	protected boolean adjustScroll = true;

	private ScrollView scrollView;
	private long dayInMilli;
	private long dayEndInMilli;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.day_view, container, false);
		Calendar day = Calendar.getInstance();
		try {
			day.setTime(AudioUtils.dateFormat.parse(getArguments().getString("date")));
		} catch (Exception e) {
			// today
		}
		AudioUtils.clearFields(day);
		dayInMilli = day.getTimeInMillis();
		day.add(Calendar.DATE, 1);
		dayEndInMilli = day.getTimeInMillis();

		scrollView = (ScrollView) view.findViewById(R.id.scrollViewDay);
		layerEntries = (FrameLayout) view.findViewById(R.id.layerEntries);
		LinearLayout hours = (LinearLayout) view.findViewById(R.id.linearLayoutHours);
		for (int i = 0; i < 24; i++) {
			TextView tv = new TextView(getActivity());
			tv.setText(AudioUtils.fillString(i) + ":00");
			tv.setTag(Integer.valueOf(i));
			tv.setOnClickListener(this);
			hours.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, toPixel(60));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshDayView();
	}

	/**
	 * @return the height of the given minutes: one dp a minute
	 */
	private int toPixel(long minutes) {
		return (int) (minutes * getResources().getDisplayMetrics().density);
	}

	private View addBox(String text, long start, long end, boolean enabled) {
		long from = Math.max(start, dayInMilli);
		TextView box = new TextView(getActivity());
		box.setText(text);
		box.setBackgroundResource(enabled ? R.color.blue : R.color.gray);
		box.setOnClickListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				toPixel(Math.max(20, (Math.min(end, dayEndInMilli) - from) / 60000)));
		params.topMargin = toPixel((from - dayInMilli) / 60000);
		params.leftMargin = toPixel(50);
		layerEntries.addView(box, params);
		return box;
	}

	/**
	 * Redraws the boxes from the event queue.
	 */
	public void refreshDayView() {
		layerEntries.removeAllViews();
		mapViews.clear();
		View first = null;
		for (AudioEventQueueEntry entry : CinixApplication.getInstance().getAudioContainer().getEventQueue()
				.getListEntries()) {
			if (entry.getStartTimeInMilli() < dayEndInMilli && entry.getEndTimeInMilli() > dayInMilli) {
				View box = addBox(entry.getEvent().getName(), entry.getStartTimeInMilli(), entry.getEndTimeInMilli(),
						entry.getEvent().isEnabled());
				mapViews.put(box, entry);
				if (first == null) {
					first = box;
				}
			}
		}
		if (adjustScroll) {
			final int y = first == null ? toPixel(8 * 60) : ((FrameLayout.LayoutParams) first.getLayoutParams()).topMargin;
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, y);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		AudioEventQueueEntry entry = mapViews.get(v);
		if (entry != null) {
			entryView = v;
			showDialog(false, entry.getEvent().getName() + " ", entry.getStartTimeInMilli(), entry.getEndTimeInMilli());
		} else if (v.getTag() instanceof Integer) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dayInMilli);
			cal.set(Calendar.HOUR_OF_DAY, (Integer) v.getTag());
			eventBeingAdded = new AudioEvent(getEventType());
			eventBeingAdded.setStartTimeInMilli(cal.getTimeInMillis());
			eventBeingAdded.setDurationInSeconds(3600);
			boxBeingAdded = addBox("", cal.getTimeInMillis(), cal.getTimeInMillis() + 3600 * 1000L, true);
			showDialog(true, "", cal.getTimeInMillis(), cal.getTimeInMillis() + 3600 * 1000L);
		}
	}

	private void showDialog(final boolean create, String title, long start, long end) {
		final View view = LayoutInflater.from(getActivity()).inflate(
				create ? R.layout.day_view_create_event : R.layout.day_view_update_event, null);
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title + DateFormat.format("kk:mm", start) + " - " + DateFormat.format("kk:mm", end))
				.setView(view).create();
		if (create) {
			// a cancelled dialog drops the new box
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					layerEntries.removeView(boxBeingAdded);
				}
			});
			preprocessCreateEventDialog(view);
		} else {
			preprocessUpdateEventDialog(view);
		}
		view.findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), getEventEditActivityClass());
				AudioEvent event;
				if (create) {
					initEventForEdit(view);
					event = eventBeingAdded;
					intent.putExtra("title", ((EditText) view.findViewById(R.id.editTextTitle)).getText().toString());
					intent.putExtra("format", event.getFormat());
					layerEntries.removeView(boxBeingAdded);
				} else {
					event = mapViews.get(entryView).getEvent();
					intent.putExtra("id", event.getId());
				}
				intent.putExtra("from", event.getStartTimeInMilli());
				intent.putExtra("to", event.getStartTimeInMilli() + event.getDurationInSeconds() * 1000L);
				intent.putExtra("date", event.getStartTimeInMilli());
				dialog.dismiss();
				startActivity(intent);
			}
		});
		dialog.show();
	}

	// implemented by subclasses

	/**
	 * @return the type of the events created here
	 */
	public abstract int getEventType();

	/**
	 * Fills the create dialog and binds its create button; eventBeingAdded and boxBeingAdded are set.
	 */
	protected abstract View preprocessCreateEventDialog(View view);

	/**
	 * Fills the update dialog of the entry of entryView in mapViews.
	 */
	protected abstract View preprocessUpdateEventDialog(View view);

	protected abstract Class<?> getEventEditActivityClass();

	/**
	 * Sets eventBeingAdded's options from the create dialog before the editor opens.
	 */
	protected abstract void initEventForEdit(View v);
}
