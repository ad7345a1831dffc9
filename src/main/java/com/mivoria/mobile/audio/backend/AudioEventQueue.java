/*
 * Builds a flat list of occurrences, sorted by start, from all events in the data source, and
 * keeps one alarm that starts AudioRecordService at the next enabled occurrence. update has to run
 * after any change to events so the list and the alarm agree; getNextEntry, checkConflict and
 * isEventScheduled only read the list built by the last update. createEntries expands a repeat day
 * by day from the repeat start day up to the horizon or the end date.
 */
package com.mivoria.mobile.audio.backend;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The entries of all stored events, repeats expanded, sorted by start. Repeats are expanded up to
 * a year ahead.
 */
public class AudioEventQueue {
	/**
	 * 366 × 24 × 3600 stays within int range at 31,622,400; the 1000L then makes the product a
	 * long, 31,622,400,000 ms.
	 */
	private static final long HORIZON = 366 * 24 * 3600 * 1000L;

	private Context context;
	private ArrayList<AudioEventQueueEntry> listEntries = new ArrayList<AudioEventQueueEntry>();

	public AudioEventQueue(Context context) {
		this.context = context;
	}

	public ArrayList<AudioEventQueueEntry> getListEntries() {
		return listEntries;
	}

	/**
	 * Reloads all events from the database and schedules the record service for the next enabled
	 * entry.
	 */
	public void update() {
		// The same list object is cleared and refilled, so a list obtained earlier from
		// getListEntries sees the new contents.
		listEntries.clear();
		for (AudioEvent event : CinixApplication.getInstance().getDataSource().selectAllAudioEvents()) {
			listEntries.addAll(createEntries(event));
		}
		// Collections.sort is stable, so occurrences with equal starts keep the order in which the
		// data source returned their events.
		Collections.sort(listEntries, new Comparator<AudioEventQueueEntry>() {
			public int compare(AudioEventQueueEntry a, AudioEventQueueEntry b) {
				return Long.compare(a.getStartTimeInMilli(), b.getStartTimeInMilli());
			}
		});

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code 0 and the same service intent give the same PendingIntent each time.
		// set therefore replaces the earlier alarm and cancel removes it, leaving at most one
		// pending alarm.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, AudioRecordService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AudioEventQueueEntry next = getNextEntry();
		if (next == null) {
			am.cancel(pi);
		} else {
			// The next entry may already be running, and a trigger time in the past fires right
			// away. The service ignores that start while curFilePath is set.
			am.set(AlarmManager.RTC_WAKEUP, next.getStartTimeInMilli(), pi);
		}
	}

	/**
	 * @return the first enabled entry that has not ended yet (it may be running), or null
	 */
	public AudioEventQueueEntry getNextEntry() {
		long now = System.currentTimeMillis();
		for (AudioEventQueueEntry entry : listEntries) {
			// The list is in start order, so this returns the earliest enabled entry whose end is
			// still ahead, including one that started earlier and is still running.
			if (entry.getEvent().isEnabled() && entry.getEndTimeInMilli() > now) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * @return an enabled event other than exclude with an entry overlapping one of event's, or null
	 */
	public AudioEvent checkConflict(AudioEvent exclude, AudioEvent event) {
		// The candidate is expanded afresh rather than taken from the list, so unsaved edits are
		// checked. Its own enabled flag is not consulted. Ranges are half-open: a 10:00–11:00
		// entry against one from 11:00 gives 11:00 < 11:00, false, so there is no conflict.
		// Matching on exclude's id keeps an edited event from clashing with its own stored
		// version.
		for (AudioEventQueueEntry entry : createEntries(event)) {
			for (AudioEventQueueEntry other : listEntries) {
				AudioEvent o = other.getEvent();
				if (!o.isEnabled() || (exclude != null && o.getId() == exclude.getId())) {
					continue;
				}
				if (other.getStartTimeInMilli() < entry.getEndTimeInMilli()
						&& entry.getStartTimeInMilli() < other.getEndTimeInMilli()) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * @return whether an enabled entry falls on the day of dayMillis
	 */
	public boolean isEventScheduled(long dayMillis) {
		// The window runs from the calendar as cleared by AudioUtils.clearFields to one date
		// later. An entry that overlaps that window counts, so one running past the window's end
		// marks both days.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayMillis);
		AudioUtils.clearFields(cal);
		long from = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		for (AudioEventQueueEntry entry : listEntries) {
			if (entry.getEvent().isEnabled() && entry.getStartTimeInMilli() < cal.getTimeInMillis()
					&& entry.getEndTimeInMilli() > from) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expands an event's repeat into entries, at the event's time of day on each matching day from
	 * the repeat start.
	 */
	private static ArrayList<AudioEventQueueEntry> createEntries(AudioEvent event) {
		ArrayList<AudioEventQueueEntry> entries = new ArrayList<AudioEventQueueEntry>();
		int type = event.getRepeatType();
		// Types outside 0 to 6, such as the default 9, give exactly one entry at the event's start
		// and ignore the repeat start, the horizon and the end settings.
		if (type < 0 || type > 6) {
			entries.add(new AudioEventQueueEntry(event, event.getStartTimeInMilli()));
			return entries;
		}
		Calendar base = Calendar.getInstance();
		base.setTimeInMillis(event.getStartTimeInMilli());
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(event.getRepeatStart());
		AudioUtils.clearFields(day);
		// Weekday indices follow the AudioEvent rule of 0 = Sunday, so the cases below treat 1 to
		// 5 as Monday to Friday.
		int firstWeekDay = AudioUtils.convertWeekDayToIndex(day.get(Calendar.DAY_OF_WEEK));
		// Counting months as year × 12 + month lets differences cross years: November of year Y
		// gives Y×12+10, February of Y+1 gives (Y+1)×12+1, and the difference is 3.
		int firstMonth = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
		long end = System.currentTimeMillis() + HORIZON;
		// The end date is compared with each day as cleared, not with the occurrence's start, so
		// on the end day an occurrence later than the end instant can still be added.
		if (event.getRepeatEndType() == 2) {
			end = Math.min(end, Long.parseLong(event.getRepeatEndParam()));
		}
		int every = event.getRepeatEvery();
		// n counts dates since the repeat start day, so n = 0 is that day. Calendar.add by DATE
		// keeps each step on a whole date.
		for (int n = 0; day.getTimeInMillis() <= end; n++, day.add(Calendar.DATE, 1)) {
			int weekDay = AudioUtils.convertWeekDayToIndex(day.get(Calendar.DAY_OF_WEEK));
			int months = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH) - firstMonth;
			boolean sameDayOfMonth = day.get(Calendar.DATE) == base.get(Calendar.DATE);
			boolean match = false;
			switch (type) {
			case 0:
				// With every = 3, days n = 0, 3, 6, … match.
				match = n % every == 0;
				break;
			case 1:
				match = weekDay >= 1 && weekDay <= 5;
				break;
			case 2:
				match = weekDay == 1 || weekDay == 3 || weekDay == 5;
				break;
			case 3:
				match = weekDay == 2 || weekDay == 4;
				break;
			case 4:
				// (n + firstWeekDay) / 7 numbers the weeks from Sunday, and the week holding the
				// repeat start is week 0. Starting on a Wednesday (3) with every = 2, n = 0 to 3
				// fall in week 0 and can match, n = 4 (Sunday) gives 7 / 7 = 1 and is skipped, and
				// n = 11 gives 14 / 7 = 2 and can match again. repeatOn "1,3," matches Monday and
				// Wednesday.
				match = event.getRepeatOn().contains(weekDay + ",") && (n + firstWeekDay) / 7 % every == 0;
				break;
			case 5:
				// With repeatBy 0, a start on the 31st matches only months that have a 31st. With
				// repeatBy 1, the occurrence needs the same weekday and the same ordinal within
				// the month, such as the second Tuesday.
				match = months % every == 0 && (event.getRepeatBy() == 0 ? sameDayOfMonth
						: weekDay == AudioUtils.convertWeekDayToIndex(base.get(Calendar.DAY_OF_WEEK))
								&& day.get(Calendar.DAY_OF_WEEK_IN_MONTH) == base.get(Calendar.DAY_OF_WEEK_IN_MONTH));
				break;
			case 6:
				// firstMonth / 12 recovers the repeat start year, so years are counted from it.
				// The month and date must equal the start's, so a start on February 29 matches
				// only in leap years.
				match = (day.get(Calendar.YEAR) - firstMonth / 12) % every == 0
						&& day.get(Calendar.MONTH) == base.get(Calendar.MONTH) && sameDayOfMonth;
				break;
			}
			if (!match) {
				continue;
			}
			// Only hour and minute come from the start time; the seconds of the start time are not
			// copied.
			Calendar start = (Calendar) day.clone();
			start.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
			start.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
			entries.add(new AudioEventQueueEntry(event, start.getTimeInMillis()));
			// The count includes occurrences from the repeat start onward, even ones already past,
			// and only those found before the horizon.
			if (event.getRepeatEndType() == 1 && entries.size() >= Integer.parseInt(event.getRepeatEndParam())) {
				break;
			}
		}
		return entries;
	}
}
