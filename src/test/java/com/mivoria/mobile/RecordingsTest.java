/*
 * Robolectric tests of the recordings list, which groups WAV files under day headers with the
 * newest first, and of the delete, share, open, choose and comment actions that start from it.
 * setUp writes three WAV files into the app's audio directory, at different ages: one now, one the
 * day before and one three days before. The tests rely on that order of rows: header, today.wav,
 * header, yesterday.wav, header, older.wav. Each test builds its activity through `launch`, then
 * idles the main looper so that posted list loading finishes before rows are read or clicked.
 * Database checks go through the application's shared `CinixDataSource`.
 */
package com.mivoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioRecordService;
import com.mivoria.mobile.audio.graphics.AudioCommentActivity;
import com.mivoria.mobile.audio.graphics.AudioMainActivity;
import com.mivoria.mobile.audio.graphics.AudioOperationActivity;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.LVModelItem;
import com.mivoria.mobile.common.LVModelObjectItem;
import com.mivoria.mobile.common.LVModelSectionItem;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.service.ServiceFileChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	/**
	 * Milliseconds in a day; 24 * 3600 * 1000 = 86400000, with the long suffix so the product is
	 * computed as a long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private File dir;
	/**
	 * Test recordings; their modification times decide which day header each one falls under.
	 */
	private File today, yesterday, older;
	private CinixDataSource ds;

	@Before
	public void setUp() throws Exception {
		// Makes AsyncTasks run synchronously on the calling thread, so background work has
		// finished by the time the test idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		dir = new File(AudioUtils.getAudioDir(CinixApplication.getInstance()));
		ds = CinixApplication.getInstance().getDataSource();
		// Noon of the current day is the reference time, so that subtracting whole days stays well
		// inside the target day.
		Calendar noon = Calendar.getInstance();
		AudioUtils.clearFields(noon);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// The fourth argument is the modification time; `yesterday` gets 2000 where the others get
		// 1000, and the first test reads that 2000 back as its duration.
		older = Wav.write(dir, "older.wav", 1000, noon.getTimeInMillis() - 3 * DAY);
		today = Wav.write(dir, "today.wav", 1000, System.currentTimeMillis());
		yesterday = Wav.write(dir, "yesterday.wav", 2000, noon.getTimeInMillis() - DAY);
	}

	/**
	 * Builds and resumes the activity, then runs the looper's pending work, so the returned list
	 * already holds its rows.
	 */
	private ListView launch(Class<? extends Activity> type) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.listViewChannelFS);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Flattens the adapter into one string, with a section's title or a file's name per row, each
	 * followed by "|". That lets a whole list be compared in one assert.
	 */
	private String rows(ListView lv) {
		String rows = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			LVModelItem item = (LVModelItem) lv.getAdapter().getItem(i);
			rows += (item.isSection() ? ((LVModelSectionItem) item).getTitle()
					: ((File) ((LVModelObjectItem) item).getObject()).getName()) + "|";
		}
		return rows;
	}

	/**
	 * Builds a fresh row view for the position and clicks its checkbox, which selects that row the
	 * way a tap would.
	 */
	private void check(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		((CheckBox) row.findViewById(R.id.checkBoxFile)).performClick();
	}

	/**
	 * The third header is the date of `older`, built as year-month-day from its modification time;
	 * MONTH is zero-based, hence the + 1.
	 */
	@Test
	public void listsRecordingsNewestFirstUnderDayHeaders() {
		ListView lv = launch(AudioMainActivity.class);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(older.lastModified());
		String date = cal.get(Calendar.YEAR) + "-" + AudioUtils.fillString(cal.get(Calendar.MONTH) + 1) + "-"
				+ AudioUtils.fillString(cal.get(Calendar.DATE));
		// Loading the list also wrote an audio_info record per file. The start time is the file's
		// modification time minus its length, so 2000 ms is taken off for `yesterday`.
		assertEquals("Today|today.wav|Yesterday|yesterday.wav|" + date + "|older.wav|", rows(lv));
		// each file got its audio_info, created when the recording began
		assertEquals(yesterday.lastModified() - 2000, ds.selectAudioInfoByPath(yesterday.getAbsolutePath())
				.getCreateTime());
		assertEquals(2000, ds.selectAudioInfoByPath(yesterday.getAbsolutePath()).getDuration());
	}

	@Test
	public void deletesSelectedRecordingsButKeepsTheOneBeingRecorded() throws Exception {
		// Sets the service's static current path by reflection, so `older` counts as the file
		// being recorded without running the service.
		Field field = AudioRecordService.class.getDeclaredField("curFilePath");
		field.setAccessible(true);
		field.set(null, older.getAbsolutePath());
		try {
			ListView lv = launch(AudioMainActivity.class);
			View actionBar = lv.getRootView().findViewById(R.id.linearLayoutActionBar);
			// Rows 1 and 5 are today.wav and older.wav, according to the header/file layout
			// checked in the first test.
			check(lv, 1);
			check(lv, 5);
			assertEquals(View.VISIBLE, actionBar.getVisibility());
			assertEquals(2, ((ViewGroup) actionBar).getChildCount());
			// Delete asks for confirmation; pressing the positive button of the latest dialog goes
			// ahead with it.
			lv.getRootView().findViewById(R.id.buttonDelete).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			assertFalse(today.exists());
			assertEquals(null, ds.selectAudioInfoByPath(today.getAbsolutePath()));
			assertTrue(older.exists());
			assertEquals("Can't deleted file being recorded : older", ShadowToast.getTextOfLatestToast());
			// "Yesterday|" plus "yesterday.wav|" is 24 characters, so the list now begins with the
			// yesterday group, after today's group went away with its only file.
			assertEquals("Yesterday|yesterday.wav|", rows(lv).substring(0, 24));
			assertEquals(View.VISIBLE, actionBar.getVisibility());
		} finally {
			// Clears the static field again, so later tests do not see a recording in progress.
			field.set(null, null);
		}
	}

	@Test
	public void sharesACopyOfTheSelectedRecordings() {
		// With external storage removed, sharing hands out copies in the cache's "share" directory
		// instead of the original files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ListView lv = launch(AudioMainActivity.class);
		// Rows 1 and 3 select today.wav and yesterday.wav.
		check(lv, 1);
		check(lv, 3);
		lv.getRootView().findViewById(R.id.buttonShare).performClick();
		idle();
		// The share button starts a chooser whose EXTRA_INTENT holds the real SEND_MULTIPLE
		// intent.
		Intent chooser = shadowOf(CinixApplication.getInstance()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The order of the two URIs is not relied on; the one whose path ends in today.wav is
		// picked, and its copy is compared by name, directory and length.
		File copy = new File(uris.get(uris.get(0).getPath().endsWith("today.wav") ? 0 : 1).getPath());
		assertEquals("today.wav", copy.getName());
		assertEquals(new File(CinixApplication.getInstance().getCacheDir(), "share"), copy.getParentFile());
		assertEquals(today.length(), copy.length());
	}

	@Test
	public void sharesFromExternalStorageInPlace() throws Exception {
		// With storage mounted, the shared URI is expected to be the file's own path, not a copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The audio directory is looked up again after the storage state change, rather than
		// reusing the `dir` field.
		File file = Wav.write(new File(AudioUtils.getAudioDir(CinixApplication.getInstance())), "ext.wav", 1000,
				System.currentTimeMillis());
		ListView lv = launch(AudioMainActivity.class);
		check(lv, 1);
		lv.getRootView().findViewById(R.id.buttonShare).performClick();
		Intent send = shadowOf(CinixApplication.getInstance()).getNextStartedActivity().getParcelableExtra(
				Intent.EXTRA_INTENT);
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(file.getAbsolutePath(), uris.get(0).getPath());
	}

	@Test
	public void tapOpensOperationsThenComment() {
		ListView lv = launch(AudioMainActivity.class);
		// Row 1 is today.wav; a tap opens the operations screen for that file.
		shadowOf(lv).performItemClick(1);
		Intent intent = shadowOf(CinixApplication.getInstance()).getNextStartedActivity();
		assertEquals(AudioOperationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(today.getAbsolutePath(), intent.getStringExtra("cur_file"));

		Activity operation = Robolectric.buildActivity(AudioOperationActivity.class, intent).setup().get();
		operation.findViewById(R.id.buttonComment).performClick();
		intent = shadowOf(operation).getNextStartedActivity();
		assertEquals(AudioCommentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(today.getAbsolutePath(), intent.getStringExtra("cur_file"));
		// The file info passed on to the comment screen ends with the 1000 ms length written in
		// setUp, shown as ", 00:01".
		assertTrue(intent.getStringExtra("cur_file_info").endsWith(", 00:01"));
	}

	@Test
	public void chooseModeReturnsThePath() {
		ActivityController<ServiceFileChooserActivity> controller = Robolectric
				.buildActivity(ServiceFileChooserActivity.class).setup();
		idle();
		ListView lv = (ListView) controller.get().findViewById(R.id.listViewChannelFS);
		// Position 3 is yesterday.wav; in choose mode a tap ends the activity with the path as its
		// result.
		shadowOf(lv).performItemClick(3);
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(yesterday.getAbsolutePath(), shadowOf(controller.get()).getResultIntent()
				.getStringExtra("file_name"));
	}

	@Test
	public void commentIsSavedOnlyWhenNewAndNotEmpty() {
		// Opening the list first creates today's audio_info record, which the comment is then
		// saved on.
		launch(AudioMainActivity.class);
		Intent intent = new Intent().putExtra("cur_file", today.getAbsolutePath());
		AudioCommentActivity activity = Robolectric.buildActivity(AudioCommentActivity.class, intent).setup().get();
		EditText et = (EditText) activity.findViewById(R.id.editTextChannelAudioComment);
		RoboMenuItem save = new RoboMenuItem(R.id.action_save);

		// A blank-only text is refused as no comment.
		et.setText("  ");
		activity.onOptionsItemSelected(save);
		assertEquals(activity.getString(R.string.no_comment_to_save), ShadowToast.getTextOfLatestToast());

		// The trailing space is dropped before saving, as the stored value shows.
		et.setText("meeting notes ");
		activity.onOptionsItemSelected(save);
		assertEquals(activity.getString(R.string.comment_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("meeting notes", ds.selectAudioInfoByPath(today.getAbsolutePath()).getComment());
		assertTrue(activity.isFinishing());

		// A new screen for the same file loads the saved text, and saving it unchanged is refused.
		activity = Robolectric.buildActivity(AudioCommentActivity.class, intent).setup().get();
		et = (EditText) activity.findViewById(R.id.editTextChannelAudioComment);
		assertEquals("meeting notes", et.getText().toString());
		activity.onOptionsItemSelected(save);
		assertEquals(activity.getString(R.string.no_change_to_comment), ShadowToast.getTextOfLatestToast());
	}
}
