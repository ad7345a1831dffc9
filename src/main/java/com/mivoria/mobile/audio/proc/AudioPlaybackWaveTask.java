package com.mivoria.mobile.audio.proc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.audio.graphics.AudioDSPActivity;
import com.mivoria.mobile.audio.util.AudioUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a 16-bit PCM WAV file through AudioTrack in blocks of 50 ms, each block passed through
 * process() first. The position goes to activity.updateProgress(ms) after each block, and -1 at
 * the end, after which the task waits, paused at the start, until start().
 */
public class AudioPlaybackWaveTask extends AsyncTask<Void, Void, Void> {
	public static final int COMMAND_NOISE_REMOVAL = 1;
	public static final int COMMAND_SILENCE_REMOVAL = 2;

	/**
	 * Blocks whose peak stays below these levels are noise (muted) or silence (skipped).
	 */
	private static final int NOISE_LEVEL = 1000;
	private static final int SILENCE_LEVEL = 500;

	private String path;
	private AudioDSPActivity activity;

	private boolean paused;
	private boolean stopped;
	private long seekMilli = -1;
	private boolean flush;

	private volatile double gain = 1;
	private volatile boolean noiseRemoval;
	private volatile boolean silenceRemoval;

	public AudioPlaybackWaveTask(String path, AudioDSPActivity activity) {
		this.path = path;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int[] format = AudioUtils.readWavFormat(new File(path));
		if (format == null) {
			return null;
		}
		int frame = 2 * format[1];
		int bytesPerSecond = format[0] * frame;
		byte[] buffer = new byte[Math.max(format[0] / 20, 1) * frame];
		short[] samples = new short[buffer.length / 2];
		RandomAccessFile file = null;
		AudioTrack track = null;
		try {
			file = new RandomAccessFile(path, "r");
			file.seek(format[2]);
			int channels = format[1] == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			track = new AudioTrack(AudioManager.STREAM_MUSIC, format[0], channels, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(AudioTrack.getMinBufferSize(format[0], channels, AudioFormat.ENCODING_PCM_16BIT),
							buffer.length), AudioTrack.MODE_STREAM);
			track.play();
			long pos = 0;
			while (true) {
				synchronized (this) {
					if (paused && !stopped) {
						track.pause();
						while (paused && !stopped) {
							wait();
						}
						track.play();
					}
					if (stopped) {
						break;
					}
					if (seekMilli >= 0) {
						pos = Math.min(seekMilli * format[0] / 1000 * frame, format[3]);
						file.seek(format[2] + pos);
						seekMilli = -1;
						if (flush) {
							// the queued audio of the old position is dropped
							track.pause();
							track.flush();
							track.play();
						}
					}
				}
				int n = (int) Math.min(buffer.length, format[3] - pos);
				if (n <= 0) {
					activity.updateProgress(-1);
					synchronized (this) {
						paused = true;
						seekMilli = 0;
						flush = false;
					}
					continue;
				}
				file.readFully(buffer, 0, n);
				pos += n;
				ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, n / 2);
				int m = process(samples, n / 2);
				if (m > 0) {
					ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, m);
					track.write(buffer, 0, m * 2);
				}
				activity.updateProgress((int) (pos * 1000 / bytesPerSecond));
			}
		} catch (Exception e) {
			Log.d("cinix", "playback of " + path + " failed: " + e);
		} finally {
			if (track != null) {
				track.release();
			}
			try {
				if (file != null)
					file.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * The DSP of one block, in place: noise removal mutes a block whose peak is below NOISE_LEVEL,
	 * the preamp multiplies by its gain and clips to 16 bits, silence removal drops a block whose
	 * peak is below SILENCE_LEVEL.
	 * 
	 * @return the number of samples to play: n, or 0 when the block is dropped
	 */
	public int process(short[] samples, int n) {
		int peak = 0;
		for (int i = 0; i < n; i++) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		if (silenceRemoval && peak < SILENCE_LEVEL) {
			return 0;
		}
		double g = noiseRemoval && peak < NOISE_LEVEL ? 0 : gain;
		for (int i = 0; i < n; i++) {
			samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * g)));
		}
		return n;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void start() {
		paused = false;
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Moves the playing position; a move by the user also drops the audio queued before it.
	 */
	public synchronized void setCurrentPositionInMilli(long ms, boolean fromUser) {
		seekMilli = ms;
		flush = fromUser;
	}

	public void setPreampInDB(int dB) {
		gain = Math.pow(10, dB / 20.);
	}

	/**
	 * @param command
	 *            COMMAND_NOISE_REMOVAL or COMMAND_SILENCE_REMOVAL
	 */
	public void setCommand(int command, boolean on) {
		if (command == COMMAND_NOISE_REMOVAL) {
			noiseRemoval = on;
		} else if (command == COMMAND_SILENCE_REMOVAL) {
			silenceRemoval = on;
		}
	}
}
