/*
 * Robolectric tests of playback in AudioDSPActivity, of its sample processing and of the
 * installed-apps choice. A ShadowAudioTrack listener records each block the player writes,
 * releases wrote and then blocks on go. The playback thread therefore advances one block per
 * permit, and the test can inspect the seek bar between blocks. tearDown releases many go permits
 * so that a playback thread still waiting in the listener can run out after the activity is
 * destroyed.
 */
package com.mivoria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.graphics.*;
import com.mivoria.mobile.audio.proc.AudioPlaybackWaveTask;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.billing.BillingManager;
import com.mivoria.mobile.common.database.CinixDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final CinixApplication app = CinixApplication.getInstance();
	// each block written to AudioTrack is recorded, and waits for a permit of go
	private final List<byte[]> written = new CopyOnWriteArrayList<>();
	/**
	 * Gets one permit per block written; the test takes them to learn that a write happened.
	 */
	private final Semaphore wrote = new Semaphore(0);
	/**
	 * Each permit lets the writing thread leave the listener, and the test hands them out.
	 */
	private final Semaphore go = new Semaphore(0);
	private ActivityController<AudioDSPActivity> controller;

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			written.add(data);
			wrote.release();
			go.acquireUninterruptibly();
		});
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// 10000 permits exceed any block count in these tests, so no playback thread stays blocked
		// into the next test.
		go.release(10000);
	}

	private String wav(String name, short[] samples) throws Exception {
		return Wav.write(new File(AudioUtils.getAudioDir(app), name), samples, System.currentTimeMillis()).getPath();
	}

	private String ramp(int ms) throws Exception {
		// Holds ms milliseconds of samples at Wav.RATE. Each sample is 4 times its index, so a
		// sample's value tells where playback was. Values past 32767 wrap under the cast.
		short[] samples = new short[Wav.RATE * ms / 1000];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (i * 4);
		}
		return wav("ramp.wav", samples);
	}

	private AudioDSPActivity play(Intent intent) {
		// Kept in a field so that tearDown can pause, stop and destroy the activity.
		controller = Robolectric.buildActivity(AudioDSPActivity.class, intent).setup();
		return controller.get();
	}

	/** Lets the block being written through and waits for the next; the positions are shown. */
	private void step() throws Exception {
		// Lets the held block go, waits up to 5 s for the next write, then runs pending
		// main-looper work.
		go.release();
		assertTrue(wrote.tryAcquire(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the end of playback shows the play button again. */
	private boolean ended(AudioDSPActivity a) throws Exception {
		ImageButton ib = a.findViewById(R.id.imageButtonAudioPauseOrPlay);
		// Polls up to 500 times at 10 ms, about 5 s. Each round idles the looper so the icon
		// change posted from the playback thread is applied.
		for (int i = 0; i < 500 && shadowOf(ib.getDrawable()).getCreatedFromResId() != R.drawable.audio_play; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(ib.getDrawable()).getCreatedFromResId() == R.drawable.audio_play;
	}

	@Test
	public void playsFromOperationScreenWithPauseAndSeek() throws Exception {
		String path = ramp(2000);
		AudioOperationActivity op = Robolectric.buildActivity(AudioOperationActivity.class,
				new Intent().putExtra("cur_file", path)).setup().get();
		op.findViewById(R.id.buttonPlay).performClick();
		AudioDSPActivity a = play(shadowOf(op).getNextStartedActivity());
		assertEquals(0, ((AudioWaveFormView) a.findViewById(R.id.waveform)).getErrorCode());
		assertEquals(2000, app.getDataSource().selectAudioInfoByPath(path).getDuration());
		SeekBar sb = a.findViewById(R.id.seekBarAudioProgress);
		assertEquals(2000, sb.getMax());
		assertEquals("00:02", ((TextView) a.findViewById(R.id.textViewAudioTotal)).getText().toString());

		assertTrue(wrote.tryAcquire(5, TimeUnit.SECONDS));
		step();
		step();
		// Blocks are 50 ms each, so after the first write and two steps the bar reads 100.
		assertEquals(100, sb.getProgress());

		// Pausing releases the held block, and no further write may come within 300 ms.
		a.findViewById(R.id.imageButtonAudioPauseOrPlay).performClick();
		go.release();
		assertFalse(wrote.tryAcquire(300, TimeUnit.MILLISECONDS));

		// Seeking to 1500 ms while paused: resuming plays from there, and one step later the bar
		// reads 1550.
		a.onProgressChanged(sb, 1500, true);
		a.findViewById(R.id.imageButtonAudioPauseOrPlay).performClick();
		assertTrue(wrote.tryAcquire(5, TimeUnit.SECONDS));
		step();
		assertEquals(1550, sb.getProgress());
		// The time label shows whole seconds, so 1.55 s reads 00:01.
		assertEquals("00:01", ((TextView) a.findViewById(R.id.textViewAudioCurrent)).getText().toString());
		// the first sample written after the seek is the one at 1.5 s
		byte[] block = written.get(written.size() - 2);
		// The first sample is read as little-endian. At 1.5 s the index is 12000, whose value
		// 48000 wraps as a short, so both sides are compared as shorts.
		assertEquals((short) (12000 * 4), (short) ((block[0] & 0xff) | (block[1] << 8)));
	}

	@Test
	public void unreadableFileClosesThePlayer() throws Exception {
		File file = new File(AudioUtils.getAudioDir(app), "broken.wav");
		java.nio.file.Files.write(file.toPath(), "no wave".getBytes());
		AudioDSPActivity a = play(new Intent().putExtra("cur_file", file.getPath()));
		// A file without a wave header sets a non-zero waveform error and the player finishes.
		assertNotEquals(0, ((AudioWaveFormView) a.findViewById(R.id.waveform)).getErrorCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void dspControlsAskForUpgradeUntilPaid() throws Exception {
		AudioDSPActivity a = play(new Intent().putExtra("cur_file", wav("quiet.wav", new short[Wav.RATE])));
		// Without the paid feature, ticking a DSP box asks for the upgrade. The preamp bar still
		// moves and shows 10 of 40 without a new dialog.
		a.findViewById(R.id.checkBoxNoise).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upgrade_dsp), shadowOf(dialog).getMessage().toString());
		a.onProgressChanged((SeekBar) a.findViewById(R.id.seekBarPreamp), 10, true);
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("10/40", ((TextView) a.findViewById(R.id.textViewPreampProgress)).getText().toString());

		// Set in try and reset in finally, so the paid state doesn't carry over to other tests.
		BillingManager.setWavePostprocEnabled(true);
		try {
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(wrote.tryAcquire(5, TimeUnit.SECONDS));
			a.findViewById(R.id.checkBoxSilence).performClick();
			// Once paid, ticking a box opens no dialog.
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
			// the quiet recording is now skipped whole: the end comes without a write
			go.release();
			// An all-zero recording of Wav.RATE samples is one second of silence. Only the block
			// written before the box was ticked is recorded, and then playback ends.
			assertTrue(ended(a));
			assertEquals(1, written.size());
		} finally {
			BillingManager.setWavePostprocEnabled(false);
		}
	}

	@Test
	public void endOfPlaybackWaitsPausedAtStart() throws Exception {
		// Enough permits for the whole 120 ms file to play without stepping.
		go.release(10000);
		AudioDSPActivity a = play(new Intent().putExtra("cur_file", ramp(120)));
		assertTrue(ended(a));
		// At the end of playback the bar returns to 0.
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekBarAudioProgress)).getProgress());
		assertEquals(3, written.size());
		// 120 ms is 960 samples, or 1920 bytes, written as 800 + 800 + 320.
		assertEquals(1920, written.get(0).length + written.get(1).length + written.get(2).length);
		wrote.drainPermits();
		// No write arrives while the player waits at the end.
		assertFalse(wrote.tryAcquire(300, TimeUnit.MILLISECONDS));

		a.findViewById(R.id.imageButtonAudioPauseOrPlay).performClick();
		assertTrue(wrote.tryAcquire(5, TimeUnit.SECONDS));
		// Playing after the end starts over, so the first new block equals the first block played.
		assertArrayEquals(written.get(0), written.get(3));

		// turned, the screen shows the same recording again
		assertTrue(ended(a));
		// recreate simulates a configuration change, and the new activity must keep the same file
		// and its 120 ms length.
		a = controller.recreate().get();
		assertFalse(a.isFinishing());
		assertEquals(120, ((SeekBar) a.findViewById(R.id.seekBarAudioProgress)).getMax());
	}

	@Test
	public void dspOnSamples() {
		AudioPlaybackWaveTask task = new AudioPlaybackWaveTask("none.wav", null);
		short[] s = { 1000, -1000, 20000, -20000 };
		task.setPreampInDB(6);
		assertEquals(4, task.process(s, 4));
		// +6 dB multiplies by about 1.995, so 1000 becomes 1995. 20000 and -20000 are clipped to
		// 32767 and -32768.
		assertArrayEquals(new short[] { 1995, -1995, 32767, -32768 }, s);

		task.setPreampInDB(0);
		task.setCommand(AudioPlaybackWaveTask.COMMAND_NOISE_REMOVAL, true);
		short[] noise = { 300, -999, 5 };
		short[] voice = { 300, -1000, 5 };
		assertEquals(3, task.process(noise, 3));
		// A block whose peak is 999 is zeroed, while one that reaches 1000 passes unchanged.
		assertArrayEquals(new short[] { 0, 0, 0 }, noise);
		assertEquals(3, task.process(voice, 3));
		assertArrayEquals(new short[] { 300, -1000, 5 }, voice);

		task.setCommand(AudioPlaybackWaveTask.COMMAND_NOISE_REMOVAL, false);
		task.setCommand(AudioPlaybackWaveTask.COMMAND_SILENCE_REMOVAL, true);
		short[] silence = { 499, -499, 0 };
		// Silence removal drops a whole block whose samples stay within 499 and returns 0 kept
		// samples. The block with 999 is kept as it is.
		assertEquals(0, task.process(silence, 3));
		assertEquals(3, task.process(noise = new short[] { 300, -999, 5 }, 3));
		assertArrayEquals(new short[] { 300, -999, 5 }, noise);
	}

	@Test
	public void chosenAppsStayCheckedAndStopRecording() {
		PackageInfo info = new PackageInfo();
		// An installed package that gives the list a row to tick.
		info.packageName = "org.example.talk";
		shadowOf(app.getPackageManager()).installPackage(info);
		AudioInstalledAppsActivity a = Robolectric.setupActivity(AudioInstalledAppsActivity.class);
		row(a, "org.example.talk").performClick();
		shadowOf(a).clickMenuItem(R.id.action_save);
		assertTrue(a.isFinishing());
		// Saving stores the ticked package in the app's interaction map and closes the screen.
		assertEquals(Collections.singleton("org.example.talk"), app.getMapAppsInteraction().keySet());

		a = Robolectric.setupActivity(AudioInstalledAppsActivity.class);
		assertTrue(row(a, "org.example.talk").isChecked());
		// The app's own package is listed but not ticked.
		assertFalse(row(a, app.getPackageName()).isChecked());
	}

	private CheckBox row(AudioInstalledAppsActivity a, String pkg) {
		ListView lv = a.findViewById(R.id.listViewApps);
		// Only rows currently laid out as children of the ListView are searched.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(R.id.textViewPackage)).getText().toString().equals(pkg)) {
				return row.findViewById(R.id.checkBoxApp);
			}
		}
		// Fails the test, naming the package, when no row shows it.
		throw new AssertionError(pkg);
	}

	@Test
	public void appsSettingIsEncryptedAndOnlyTerminatedNamesCount() {
		String enc = AudioUtils.encryptData("a.b#c.d#e");
		// The encrypted text doesn't contain the package names, and decrypting it gives back the
		// input.
		assertFalse(enc.contains("a.b"));
		assertEquals("a.b#c.d#e", AudioUtils.decryptData(enc));
		// Text not in encrypted form decrypts to an empty string.
		assertEquals("", AudioUtils.decryptData("plain#text#"));

		String key = CinixDataSource.SETTING_KEY_TOOL_RECORD_STOP_RECORDING_WHILE_APPS_RUNNING;
		app.getDataSource().insertOrUpdateSetting(key, enc);
		app.fillMapAppsInteraction();
		// Only names followed by '#' count, so e after the last '#' is dropped, leaving a.b and
		// c.d.
		assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")), app.getMapAppsInteraction().keySet());
		assertEquals(app.getMapAppsInteraction(),
				new AudioInstalledAppsAdapter(app, new ArrayList<>()).getMapChosenApps());

		app.getDataSource().insertOrUpdateSetting(key, "");
		app.fillMapAppsInteraction();
		// An empty setting leaves the map empty.
		assertTrue(app.getMapAppsInteraction().isEmpty());
	}
}
