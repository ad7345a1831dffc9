/*
 * Robolectric tests of recording-event scheduling: creating events from the day view, the editor
 * and the calendar, repeat and end rules, conflict checks, and the record service that records due
 * entries. Every test shares the application's `CinixDataSource` and `AudioEventQueue`. `store`
 * inserts an event and then calls `queue.update()`, so the queue's entries reflect it at once.
 * `event` builds a one-off event, and `repeat` adds repeat settings and returns the days of its
 * entries. setUp fixes `today` at midnight and replaces the microphone with a source that returns
 * silence at real-time speed, so that recordings have predictable lengths.
 */
package com.mivoria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.*;
import com.mivoria.mobile.audio.graphics.*;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
	/**
	 * An hour and a day, in milliseconds.
	 */
	private static final long H = 3600000L, D = 24 * H;
	private CinixDataSource ds;
	private AudioEventQueue queue;
	/**
	 * Midnight of the current day in the default time zone, after AudioUtils.clearFields empties
	 * the time fields.
	 */
	private long today;

	@Before
	public void setUp() {
		ds = CinixApplication.getInstance().getDataSource();
		queue = CinixApplication.getInstance().getAudioContainer().getEventQueue();
		Calendar cal = Calendar.getInstance();
		AudioUtils.clearFields(cal);
		today = cal.getTimeInMillis();
		// silence in real time: 16000 bytes a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sleeps size/16 ms, so 16000 bytes take one second; for example, a 3200-byte read
			// takes 200 ms. It always reports the whole buffer as read.
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A one-off WAV event of profile 1 starting at `start`, not yet stored.
	 */
	private AudioEvent event(String name, long start, int seconds) {
		AudioEvent e = new AudioEvent(1);
		e.setName(name);
		e.setFormat(".wav");
		e.setStartTimeInMilli(start);
		e.setDurationInSeconds(seconds);
		return e;
	}

	/**
	 * constructConfig runs before the insert because the insert stores the config; the returned
	 * row id becomes the event's id.
	 */
	private AudioEvent store(AudioEvent e, boolean enabled) {
		e.constructConfig();
		e.setId((int) ds.insertAudioEvent(1, e.getConfig(), enabled));
		e.setEnabled(enabled);
		// Rebuilds the queue from the stored events, so tests can read getListEntries right away.
		queue.update();
		return e;
	}

	/** a repeating event at 10:00 from the start day on, stored; returns its entries' days */
	private List<String> repeat(String start, int type, int every, String on, int by, int endType, String endParam)
			throws Exception {
		// The name is built from type, by and endType, so each call in one test gets a distinct
		// name; the entries are filtered by it.
		AudioEvent e = event("r" + type + by + endType, AudioUtils.dateFormat.parse(start).getTime() + 10 * H, 3600);
		e.setRepeatType(type);
		e.setRepeatEvery(every);
		e.setRepeatOn(on);
		e.setRepeatBy(by);
		e.setRepeatStart(AudioUtils.dateFormat.parse(start).getTime());
		e.setRepeatEndType(endType);
		e.setRepeatEndParam(endParam);
		store(e, true);
		List<String> starts = new ArrayList<String>();
		for (AudioEventQueueEntry entry : queue.getListEntries()) {
			// Each entry of this event must start at 10:00 local time, whatever day the rule
			// produces.
			if (entry.getEvent().getName().equals(e.getName())) {
				assertEquals(10, new Date(entry.getStartTimeInMilli()).getHours());
				starts.add(date(entry.getStartTimeInMilli()));
			}
		}
		return starts;
	}

	private static String date(long millis) {
		return AudioUtils.dateFormat.format(millis);
	}

	/**
	 * Returns the pager fragment whose "date" argument matches, or null if the pager has not
	 * created it.
	 */
	private static Fragment page(AudioDayViewActionBarActivity activity, String date) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (date.equals(f.getArguments().getString("date"))) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Taps the hour's row in the day view, types the title into the dialog that opens and presses
	 * create. The dialog is returned so callers can check whether it stayed open.
	 */
	private static AlertDialog tapHour(View dayView, int hour, String title) {
		((ViewGroup) dayView.findViewById(R.id.linearLayoutHours)).getChildAt(hour).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextTitle)).setText(title);
		dialog.findViewById(R.id.buttonCreate).performClick();
		return dialog;
	}

	@Test
	public void eventCreatedInDayViewShowsInQueueAndCalendar() {
		AudioDayViewActionBarActivity pager = Robolectric.buildActivity(AudioDayViewActionBarActivity.class,
				new Intent().putExtra("date", date(today))).setup().get();
		View dayView = page(pager, date(today)).getView();
		// Tapping hour 10 must create a one-hour entry at today + 10 * H, and one box must be
		// drawn on the entries layer.
		tapHour(dayView, 10, "Talk");
		assertEquals(1, queue.getListEntries().size());
		assertEquals("Talk", queue.getListEntries().get(0).getEvent().getName());
		assertEquals(today + 10 * H, queue.getListEntries().get(0).getStartTimeInMilli());
		assertEquals(1, ((ViewGroup) dayView.findViewById(R.id.layerEntries)).getChildCount());

		Activity list = Robolectric.buildActivity(AudioEventQueueActivity.class).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.listViewQueue)).getAdapter().getCount());

		Activity cal = Robolectric.buildActivity(AudioEventScheduleCalendarActivity.class).setup().get();
		GridView grid = (GridView) cal.findViewById(R.id.gridViewCalendar);
		List<Long> marked = new ArrayList<Long>();
		// Every calendar cell whose mark is VISIBLE (0) is recorded and clicked; only today should
		// be marked.
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			if (grid.getAdapter().getView(p, null, grid).findViewById(R.id.imageViewMark).getVisibility() == 0) {
				marked.add(((Calendar) grid.getAdapter().getItem(p)).getTimeInMillis());
				grid.performItemClick(null, p, p);
			}
		}
		assertEquals(Arrays.asList(today), marked);
		// The click on the marked cell opens the day view for that date.
		Intent next = shadowOf(cal).getNextStartedActivity();
		assertEquals(AudioDayViewActionBarActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(date(today), next.getStringExtra("date"));
	}

	/**
	 * Opens the editor with a title and a from/to range; "date" is set to the start time.
	 */
	private AudioEventEditActivity editor(String title, long from, long to) {
		return Robolectric.buildActivity(AudioEventEditActivity.class,
				new Intent().putExtra("title", title).putExtra("from", from).putExtra("to", to).putExtra("date", from))
				.setup().get();
	}

	@Test
	public void repeatingEventSavedInEditor() {
		// Three days ahead, from 8:00 to 9:00.
		long day = today + 3 * D;
		AudioEventEditActivity editor = editor("News", day + 8 * H, day + 9 * H);
		// the date fields pick their day in the calendar
		editor.findViewById(R.id.editTextToDate).performClick();
		// Tapping a date field opens the calendar in pick mode; a pick ends it with the chosen
		// date as its result.
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertTrue(pick.getBooleanExtra("pick_date", false));
		Activity cal = Robolectric.buildActivity(AudioEventScheduleCalendarActivity.class, pick).setup().get();
		GridView grid = (GridView) cal.findViewById(R.id.gridViewCalendar);
		// The last cell of the grid is picked.
		int p = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, p, p);
		assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
		assertEquals(date(((Calendar) grid.getAdapter().getItem(p)).getTimeInMillis()), shadowOf(cal)
				.getResultIntent().getStringExtra("date"));

		editor.findViewById(R.id.checkBoxRepeat).performClick();
		((Spinner) editor.findViewById(R.id.spinnerRepeatType)).setSelection(0);
		// Runs the posted work of the spinner selection before the end count is typed.
		idle();
		((EditText) editor.findViewById(R.id.editTextRepeatEndAfter)).setText("3");
		// With an end after 3 occurrences, saving yields three entries on consecutive days; the
		// third starts at day + 2 * D + 8 * H.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		assertEquals("Event saved", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		assertEquals(3, queue.getListEntries().size());
		assertEquals(day + 2 * D + 8 * H, queue.getListEntries().get(2).getStartTimeInMilli());

		AudioDayViewActionBarActivity pager = Robolectric.buildActivity(AudioDayViewActionBarActivity.class,
				new Intent().putExtra("date", date(day + D))).setup().get();
		View dayView = page(pager, date(day + D)).getView();
		// The day view of the second occurrence shows that entry as one box.
		assertEquals(1, ((ViewGroup) dayView.findViewById(R.id.layerEntries)).getChildCount());
	}

	@Test
	public void conflictingEventRefused() {
		long day = today + D;
		// Lecture runs from 8:30 to 9:30, so it overlaps the editor's 8:00 to 9:00 range.
		store(event("Lecture", day + 8 * H + 1800000L, 3600), true);
		AudioEventEditActivity editor = editor("Call", day + 8 * H, day + 9 * H);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		// The save is refused with a toast, the editor stays open, and nothing new is stored.
		assertEquals("Conflict with event 'Lecture'", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(1, ds.selectAllAudioEvents().size());
	}

	@Test
	public void dayPagesAcrossTheClockChange() {
		TimeZone zone = TimeZone.getDefault();
		// Both the default zone and the shared date format are switched, because the format holds
		// its own zone; both are restored in finally.
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		TimeZone.setDefault(berlin);
		AudioUtils.dateFormat.setTimeZone(berlin);
		try {
			// the clocks go back on 2026/10/25, a day of 25 hours
			AudioDayViewActionBarActivity pager = Robolectric.buildActivity(AudioDayViewActionBarActivity.class,
					new Intent().putExtra("date", "2026/10/24")).setup().get();
			FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) ((ViewPager) pager.findViewById(R.id.pager)).getAdapter();
			List<String> days = new ArrayList<String>();
			// Positions 14 to 17 must give four consecutive dates, with the opening date at
			// position 15. The 25-hour day must show up exactly once, between its neighbours.
			for (int i = 14; i < 18; i++) {
				days.add(adapter.getItem(i).getArguments().getString("date"));
			}
			assertEquals(Arrays.asList("2026/10/23", "2026/10/24", "2026/10/25", "2026/10/26"), days);
		} finally {
			TimeZone.setDefault(zone);
			AudioUtils.dateFormat.setTimeZone(zone);
		}
	}

	/**
	 * Creates the service and delivers one start command with flags 0 and start id 1.
	 */
	private static AudioRecordService startRecordService() {
		return Robolectric.buildService(AudioRecordService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Polls for up to 200 * 50 ms = 10 s, idling the looper each time so posted completion work
	 * runs, until no file is being recorded.
	 */
	private static void awaitRecording() throws InterruptedException {
		for (int i = 0; i < 200 && AudioRecordService.getCurFilePath() != null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertNull(AudioRecordService.getCurFilePath());
	}

	@Test
	public void recordServiceRecordsEntryThatGoToAudioOpens() throws Exception {
		// the launcher's recordings list is on screen while the entries are recorded
		AudioMainActivity main = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		// If several fragments match, the last one found is kept.
		AudioFSFragment fs = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			fs = f instanceof AudioFSFragment ? (AudioFSFragment) f : fs;
		}
		long now = System.currentTimeMillis();
		// An event one minute ahead sets an alarm at its start.
		store(event("Radio", now + 60000, 60), true);
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertEquals(now + 60000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

		// two entries back to back
		AudioEvent e = store(event("News", now - 200, 3), true);
		// News ends at now + 2800, exactly where Music begins, so the two run back to back.
		// Storing them moves the next alarm to News, whose start is already 200 ms past.
		store(event("Music", now + 2800, 3), true);
		assertEquals(now - 200, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
		List<String> paths = new ArrayList<String>();
		// The loop runs over a copy of the first two entries, so changes to the queue during
		// recording do not affect it.
		for (AudioEventQueueEntry entry : new ArrayList<AudioEventQueueEntry>(queue.getListEntries()).subList(0, 2)) {
			startRecordService();
			String path = AudioRecordService.getCurFilePath();
			paths.add(path);
			assertTrue(path.startsWith(AudioUtils.getAudioDir(main) + "/" + entry.getEvent().getName()));
			assertTrue(CinixApplication.getInstance().getAudioContainer().isRecordServiceRunning());
			// the list stores the length written so far, as its timer does
			Thread.sleep(1200);
			// The fragment's update stores the length written after about 1.2 s.
			fs.updateItems();
			int partial = ds.selectAudioInfoByPath(path).getDuration();
			awaitRecording();
			// The file's length minus the 44-byte WAV header is the audio data; at 16 bytes per
			// ms, data / 16 is the duration in ms.
			long data = new File(path).length() - 44;
			AudioInfo info = ds.selectAudioInfoByPath(path);
			// The stored duration grows from the partial value to the full data length when
			// recording ends.
			assertTrue(partial < data / 16);
			assertEquals(data / 16, info.getDuration());
			// the recording ends with its entry
			assertTrue(info.getCreateTime() + info.getDuration() <= entry.getEndTimeInMilli());
		}
		// then the next one
		assertEquals(now + 60000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);

		// each entry opens its own recording
		Activity list = Robolectric.buildActivity(AudioEventQueueActivity.class).setup().get();
		// Tapping each queue row opens the player on the recording made for that entry.
		for (int i = 0; i < 2; i++) {
			((ListView) list.findViewById(R.id.listViewQueue)).performItemClick(null, i, i);
			Intent player = shadowOf(list).getNextStartedActivity();
			assertEquals("com.mivoria.mobile.audio.graphics.AudioDSPActivity", player.getComponent().getClassName());
			assertEquals(paths.get(i), player.getStringExtra("cur_file"));
		}
		// an ended entry without recording: a toast
		AudioUtils.gotoAudio(list, new AudioEventQueueEntry(e, now - 3600000));
		// An entry an hour earlier has no recording, so opening its audio shows a toast instead.
		assertEquals("No recording of 'News'", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordServiceStartAndStop() throws Exception {
		// no running entry: the service stops at once
		long now = System.currentTimeMillis();
		// The only event lies a minute ahead, so a start command finds nothing due and the service
		// stops itself.
		store(event("Later", now + 60000, 60), true);
		assertTrue(shadowOf(startRecordService()).isStoppedBySelf());
		assertNull(AudioRecordService.getCurFilePath());

		// while an app that stops recording runs, nothing is recorded
		store(event("Quiet", now - 200, 1), true);
		// The package is marked as one that stops recording and is reported as a running process.
		CinixApplication.getInstance().getMapAppsInteraction().put("com.example.phone", true);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.example.phone";
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(process));
		startRecordService();
		String path = AudioRecordService.getCurFilePath();
		awaitRecording();
		// Only the 44-byte header is written, and the stored duration is 0.
		assertEquals(44, new File(path).length());
		assertEquals(0, ds.selectAudioInfoByPath(path).getDuration());

	}

	@Test
	public void createDialogTitleChecks() {
		AudioDayViewActivity activity = Robolectric.buildActivity(AudioDayViewActivity.class,
				new Intent().putExtra("date", date(today))).setup().get();
		View dayView = activity.findViewById(R.id.scrollViewDay);
		// An empty title is refused with a toast, and the dialog stays open.
		AlertDialog dialog = tapHour(dayView, 9, "");
		assertEquals("No title set", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editTextTitle)).setText("a#b");
		// A title containing "#" is refused as well.
		dialog.findViewById(R.id.buttonCreate).performClick();
		assertEquals("Title can not include #", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Cancelling stores nothing.
		dialog.cancel();
		idle();
		assertEquals(0, ds.selectAllAudioEvents().size());
		// a cancel or a conflict drops the new box
		store(event("Morning", today + 9 * H, 60), true);
		// Hour 9 is already taken by Morning, so create reports the conflict, closes the dialog
		// and draws no box.
		dialog = tapHour(dayView, 9, "Again");
		assertEquals("Conflict with event 'Morning'", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals(0, ((ViewGroup) dayView.findViewById(R.id.layerEntries)).getChildCount());
	}

	@Test
	public void repeatTypes() throws Exception {
		// 2024/01/01 is a Monday
		assertEquals(Arrays.asList("2024/01/01", "2024/01/03", "2024/01/05"),
				repeat("2024/01/01", 0, 2, "", 0, 1, "3"));
		// Starting on a Friday, type 1 gives Friday, Monday and Tuesday, skipping the weekend.
		assertEquals(Arrays.asList("2024/01/05", "2024/01/08", "2024/01/09"),
				repeat("2024/01/05", 1, 1, "", 0, 1, "3"));
		// Type 2 gives Monday, Wednesday, Friday and then the next Monday.
		assertEquals(Arrays.asList("2024/01/01", "2024/01/03", "2024/01/05", "2024/01/08"),
				repeat("2024/01/01", 2, 1, "", 0, 1, "4"));
		// Type 3 starts on a Monday but gives Tuesday, Thursday and the next Tuesday.
		assertEquals(Arrays.asList("2024/01/02", "2024/01/04", "2024/01/09"),
				repeat("2024/01/01", 3, 1, "", 0, 1, "3"));
		// every second week on Sunday and Wednesday, weeks from Sunday
		assertEquals(Arrays.asList("2024/01/03", "2024/01/14", "2024/01/17", "2024/01/28"),
				repeat("2024/01/01", 4, 2, "0,3,", 0, 1, "4"));
		// by day of month, months without the 31st left out
		assertEquals(Arrays.asList("2024/01/31", "2024/03/31", "2024/05/31"),
				repeat("2024/01/31", 5, 1, "", 0, 1, "3"));
		// by weekday of the month: the second Tuesday
		assertEquals(Arrays.asList("2024/01/09", "2024/03/12", "2024/05/14"),
				repeat("2024/01/09", 5, 2, "", 1, 1, "3"));
		// Type 6 repeats on the same day each year.
		assertEquals(Arrays.asList("2024/03/15", "2025/03/15", "2026/03/15"),
				repeat("2024/03/15", 6, 1, "", 0, 1, "3"));
	}

	@Test
	public void endTypes() throws Exception {
		// With end type 0 there is no end; the last entry falls within two days before a horizon
		// of 366 days from now.
		List<String> never = repeat("2024/01/01", 0, 1, "", 0, 0, "");
		long last = AudioUtils.dateFormat.parse(never.get(never.size() - 1)).getTime();
		// 366 * D from the current time.
		long horizon = System.currentTimeMillis() + 366 * D;
		assertTrue(last <= horizon && last > horizon - 2 * D);
		String end = "" + AudioUtils.dateFormat.parse("2024/01/05").getTime();
		// End type 2 takes the end day's epoch milliseconds as a string; the daily rule from the
		// first day then yields five entries, so the end day is included.
		assertEquals(5, repeat("2024/01/01", 0, 1, "", 0, 2, end).size());
	}

	@Test
	public void conflictWithAndWithoutExclusion() {
		// A starts tomorrow at midnight and lasts an hour. Off follows right after it but is
		// disabled.
		long start = today + D;
		AudioEvent stored = store(event("A", start, 3600), true);
		store(event("Off", start + H, 3600), false);
		// B starts one second before A ends, so the conflict check returns A.
		assertSame(stored.getId(), queue.checkConflict(null, event("B", start + 3599000L, 60)).getId());
		// adjacent entries and disabled events do not conflict
		assertNull(queue.checkConflict(null, event("C", start + H, 3600)));
		// Checking an event against the queue with itself excluded finds no conflict.
		assertNull(queue.checkConflict(stored, stored));
	}

	@Test
	public void eventScheduledOnItsDays() {
		// Night starts at 23:00 two days ahead and runs two hours, crossing midnight into the
		// third day.
		long start = today + 2 * D + 23 * H;
		store(event("Night", start, 7200), true);
		store(event("Off", today + 5 * D, 60), false);
		// Nothing is scheduled tomorrow.
		assertFalse(queue.isEventScheduled(today + D));
		assertTrue(queue.isEventScheduled(today + 2 * D));
		// A time shortly after midnight on the third day counts, because Night runs on until
		// 01:00.
		assertTrue(queue.isEventScheduled(today + 3 * D + 5000));
		// Day five holds only the disabled event, so it counts as not scheduled.
		assertFalse(queue.isEventScheduled(today + 5 * D));
	}
}
