/*
 * Records one queue entry when the alarm starts the service, but only if the next entry from the
 * queue has already begun. A separate thread writes a WAV header with zero lengths, appends raw
 * PCM while stopping the microphone whenever a listed app's process runs, and then rewrites the
 * header with the real length. The thread posts the finish to the main thread, which stores or
 * updates the audio info, clears curFilePath, stops the service and calls the queue's update,
 * which arms the alarm for the following entry. Other classes read curFilePath to learn which file
 * is being recorded.
 */
package com.mivoria.mobile.audio.backend;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;

import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Records the running event queue entry to a file in the audio directory: mono 16-bit PCM WAV at
 * 8 kHz. It records until the entry's end and leaves the microphone while an app of
 * CinixApplication.getMapAppsInteraction() runs; then it stores the file's audio info and
 * schedules the next entry.
 */
public class AudioRecordService extends Service {
	/**
	 * At 2 bytes a sample this is 16,000 bytes per second of audio.
	 */
	private static final int RATE = 8000;

	/**
	 * Static, so it outlives the service instance. It is set when recording begins and cleared in
	 * the posted finish, and while it is non-null further starts are ignored.
	 */
	private static String curFilePath = null;

	/**
	 * Volatile because onDestroy sets it on the main thread while the recording thread reads it.
	 */
	private volatile boolean stopped;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @return the path of the file being recorded, or null when idle
	 */
	public static String getCurFilePath() {
		return curFilePath;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the alarm of an entry already being recorded
		if (curFilePath != null) {
			return START_NOT_STICKY;
		}
		AudioEventQueueEntry entry = CinixApplication.getInstance().getAudioContainer().getEventQueue()
				.getNextEntry();
		// A start before the next entry begins, or with no entry at all, records nothing and stops
		// the service.
		if (entry == null || entry.getStartTimeInMilli() > System.currentTimeMillis()) {
			stopSelf();
		} else {
			record(entry);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	private void record(final AudioEventQueueEntry entry) {
		// The name is the event name, "_", the start formatted as yyyyMMdd_kkmm, and ".wav". Two
		// entries of one event starting in the same minute therefore share a file.
		final File file = new File(AudioUtils.getAudioDir(this), entry.getEvent().getName() + "_"
				+ DateFormat.format("yyyyMMdd_kkmm", entry.getStartTimeInMilli()) + ".wav");
		final long createTime = System.currentTimeMillis();
		curFilePath = file.getAbsolutePath();
		Log.d("cinix", "recording " + curFilePath);
		new Thread() {
			public void run() {
				// one second a read at most, the last one up to the entry's end
				int size = Math.max(RATE * 2, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT));
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				byte[] buffer = new byte[size];
				try {
					RandomAccessFile out = new RandomAccessFile(file, "rw");
					// An existing file of the same name is truncated, so it is overwritten and not
					// appended to.
					out.setLength(0);
					// The zero-length header reserves the 44 bytes that seek(0) later overwrites
					// with the real sizes.
					out.write(header(0));
					int length = 0;
					while (!stopped && System.currentTimeMillis() < entry.getEndTimeInMilli()) {
						// The state is checked on every pass so the recorder can be started again
						// after a pause.
						boolean recording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
						if (isAppInteractionRunning()) {
							if (recording) {
								recorder.stop();
							}
							// Time keeps running toward the entry's end while paused, so pauses
							// make the file shorter than the entry.
							Thread.sleep(1000);
							continue;
						}
						if (!recording) {
							recorder.startRecording();
						}
						// The read is capped at the bytes left until the entry ends. With 250 ms
						// left, 250 × 8000 / 1000 × 2 gives 4,000 bytes, so the recording stops
						// close to the end time.
						int read = recorder.read(buffer, 0, (int) Math.min(buffer.length,
								(entry.getEndTimeInMilli() - System.currentTimeMillis()) * RATE / 1000 * 2));
						if (read > 0) {
							out.write(buffer, 0, read);
							length += read;
						}
					}
					out.seek(0);
					out.write(header(length));
					out.close();
				} catch (Exception e) {
					Log.d("cinix", "recording failed: " + e);
				}
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
				recorder.release();
				// Posted to the main looper so the data source calls, the clearing of curFilePath
				// and the queue update all run on the main thread.
				handler.post(new Runnable() {
					public void run() {
						CinixApplication app = CinixApplication.getInstance();
						// the recordings list may have stored a row with the length written so far
						AudioInfo info = app.getDataSource().selectAudioInfoByPath(file.getAbsolutePath());
						// A file with no row gets a new one; otherwise the existing row is updated
						// with the duration read from the finished file.
						if (info == null) {
							app.getDataSource().insertAudioInfo(file.getAbsolutePath(), createTime);
						} else {
							app.getDataSource().updateAudioInfoDuration(info.getId(), createTime,
									AudioUtils.getAudioDuration(file));
						}
						// Cleared before update arms the next alarm, so an entry that is already
						// due is not ignored when its start arrives.
						curFilePath = null;
						stopSelf();
						app.getAudioContainer().getEventQueue().update();
					}
				});
			}
		}.start();
	}

	private boolean isAppInteractionRunning() {
		// A null process list counts as no listed app running. Processes are matched by name
		// against the keys of the interaction map.
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (CinixApplication.getInstance().getMapAppsInteraction().containsKey(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the 44-byte PCM WAV header: RIFF size 36 + length, a 16-byte fmt chunk, format 1, one
	 * channel, 8,000 Hz, 16,000 bytes per second, block align 2, 16 bits, then the data size. One
	 * second of audio (length 16,000) gives a RIFF size of 16,036. An int length holds at most
	 * about 37 hours at this rate.
	 */
	private static byte[] header(int length) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(length);
		return b.array();
	}
}
