package com.mivoria.mobile.audio.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.util.AudioUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Draws the waveform of a recording in a window of WINDOW_MS with the playing position in its
 * middle. The samples are kept as the peak of each 10 ms.
 */
public class AudioWaveFormView extends View {
	private static final int WINDOW_MS = 4000;

	private int[] peaks = new int[0];
	private int rate;
	private int framesPerPeak = 1;
	private int errorCode;
	private int position;
	private double preamp = 1;
	private Paint paintWave = new Paint();
	private Paint paintPosition = new Paint();

	public AudioWaveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintWave.setColor(getResources().getColor(R.color.blue));
		paintPosition.setColor(getResources().getColor(R.color.gray));
	}

	/**
	 * Reads the peaks of the recording; getErrorCode() then tells 1 when it is no 16-bit PCM WAV,
	 * 2 when reading failed.
	 */
	public void setAudioInfo(AudioInfo info) {
		File file = new File(info.getPath());
		int[] format = AudioUtils.readWavFormat(file);
		if (format == null) {
			errorCode = 1;
			return;
		}
		rate = format[0];
		framesPerPeak = Math.max(rate / 100, 1);
		DataInputStream in = null;
		try {
			FileInputStream fin = new FileInputStream(file);
			fin.skip(format[2]);
			in = new DataInputStream(new BufferedInputStream(fin));
			byte[] block = new byte[framesPerPeak * format[1] * 2];
			peaks = new int[format[3] / block.length];
			for (int i = 0; i < peaks.length; i++) {
				in.readFully(block);
				for (int j = 0; j < block.length; j += 2) {
					peaks[i] = Math.max(peaks[i], Math.abs((short) ((block[j] & 0xff) | (block[j + 1] << 8))));
				}
			}
		} catch (IOException e) {
			errorCode = 2;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		invalidate();
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Moves the window to the playing position in milliseconds.
	 */
	public void updateWindow(int ms) {
		position = ms;
		invalidate();
	}

	/**
	 * Scales the drawn waveform by the linear gain.
	 */
	public void setPreamp(double gain) {
		preamp = gain;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int mid = getHeight() / 2;
		for (int x = 0; x < width; x++) {
			long ms = position - WINDOW_MS / 2 + (long) x * WINDOW_MS / width;
			long i = ms * rate / 1000 / framesPerPeak;
			if (ms >= 0 && i < peaks.length) {
				float h = (float) Math.min(peaks[(int) i] * preamp / 32768, 1) * mid;
				canvas.drawLine(x, mid - h, x, mid + h, paintWave);
			}
		}
		canvas.drawLine(width / 2, 0, width / 2, getHeight(), paintPosition);
	}
}
