package com.mivoria.mobile.audio.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioEventQueueEntry;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.graphics.AudioDSPActivity;
import com.mivoria.mobile.common.CinixApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AudioUtils {
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	public static final SimpleDateFormat dateFormatEvent = new SimpleDateFormat("yyyy/MM/dd kk:mm");
	public static final DecimalFormat decimalFormatPayment = new DecimalFormat("0.00");

	/**
	 * The formats the app records and reads: 16-bit PCM WAV.
	 */
	private static final String[] AUDIO_FORMATS = { ".wav" };
	private static final int[] AUDIO_ICONS = { R.drawable.audio_wav };

	private static final byte[] KEY = "cinix-apps-key-1".getBytes();

	/**
	 * Sets the time of day to 00:00:00.000.
	 */
	public static void clearFields(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @return the number with at least two digits, e.g. "07"
	 */
	public static String fillString(int i) {
		return i < 10 ? "0" + i : "" + i;
	}

	/**
	 * @return 0 for Calendar.SUNDAY up to 6 for Calendar.SATURDAY
	 */
	public static int convertWeekDayToIndex(int weekday) {
		return weekday - Calendar.SUNDAY;
	}

	public static String[] getAudioFormats() {
		return AUDIO_FORMATS;
	}

	public static String getAudioFormat(int index) {
		return AUDIO_FORMATS[index];
	}

	/**
	 * @return the index of a suffix such as ".wav", or -1 when it is not a known format
	 */
	public static int getAudioFormatIndex(String suffix) {
		for (int i = 0; i < AUDIO_FORMATS.length; i++) {
			if (AUDIO_FORMATS[i].equalsIgnoreCase(suffix)) {
				return i;
			}
		}
		return -1;
	}

	public static int getAudioIcon(int index) {
		return AUDIO_ICONS[Math.max(index, 0)];
	}

	/**
	 * Reads the duration of a WAV file from its header.
	 * 
	 * @return the duration in milliseconds, 0 when the file can't be read
	 */
	public static int getAudioDuration(File file) {
		int[] format = readWavFormat(file);
		return format == null ? 0 : (int) (format[3] * 1000L / (format[0] * format[1] * 2));
	}

	/**
	 * Reads the header of a mono or stereo 16-bit PCM WAV file.
	 * 
	 * @return { sample rate, channels, offset of the samples, their length in bytes (whole frames)
	 *         }, or null when the file is no such WAV or can't be read
	 */
	public static int[] readWavFormat(File file) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			byte[] id = new byte[4];
			in.readFully(id);
			if (!new String(id).equals("RIFF")) {
				return null;
			}
			in.skipBytes(8);
			int pos = 12;
			int[] format = null;
			while (true) {
				in.readFully(id);
				int size = Integer.reverseBytes(in.readInt());
				pos += 8;
				String chunk = new String(id);
				if (chunk.equals("fmt ")) {
					short tag = Short.reverseBytes(in.readShort());
					short channels = Short.reverseBytes(in.readShort());
					int rate = Integer.reverseBytes(in.readInt());
					in.skipBytes(6);
					short bits = Short.reverseBytes(in.readShort());
					in.skipBytes(size - 16);
					if (tag != 1 || bits != 16 || channels < 1 || channels > 2) {
						return null;
					}
					format = new int[] { rate, channels, 0, 0 };
				} else if (chunk.equals("data")) {
					if (format == null) {
						return null;
					}
					// a recording still being written has no data size yet
					long length = size > 0 ? Math.min(size, file.length() - pos) : file.length() - pos;
					format[2] = pos;
					format[3] = (int) (length / (2 * format[1]) * 2 * format[1]);
					return format;
				} else {
					in.skipBytes(size);
				}
				pos += size;
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @return "mm:ss", or "h:mm:ss" from one hour on
	 */
	public static String generateTimeInfoFromMilli(long milli) {
		long seconds = milli / 1000;
		String info = fillString((int) (seconds / 60 % 60)) + ":" + fillString((int) (seconds % 60));
		if (seconds >= 3600) {
			info = seconds / 3600 + ":" + info;
		}
		return info;
	}

	/**
	 * Recordings go to external storage when it is mounted.
	 */
	public static boolean isExtAudioDirEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getAudioDir(Context context) {
		File dir = new File(isExtAudioDirEnabled() ? context.getExternalFilesDir(null) : context.getFilesDir(),
				"audio");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	private static String crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			byte[] result = cipher.doFinal(data);
			return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(result, Base64.NO_WRAP) : new String(result,
					"UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String encryptData(String data) {
		return crypt(Cipher.ENCRYPT_MODE, data.getBytes());
	}

	/**
	 * @return the plain text, or "" when the data was not made by encryptData
	 */
	public static String decryptData(String data) {
		try {
			return crypt(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * Opens the player on the recording that covers the entry, a toast when there is none.
	 */
	public static void gotoAudio(Context context, AudioEventQueueEntry entry) {
		HashMap<String, AudioInfo> map = new HashMap<String, AudioInfo>();
		CinixApplication.getInstance().getDataSource().readAllAudioInfos(map);
		for (AudioInfo info : map.values()) {
			if (info.getCreateTime() < entry.getEndTimeInMilli()
					&& info.getCreateTime() + info.getDuration() > entry.getStartTimeInMilli()) {
				Intent intent = new Intent(context, AudioDSPActivity.class);
				intent.putExtra("cur_file", info.getPath());
				context.startActivity(intent);
				return;
			}
		}
		Toast.makeText(context, "No recording of '" + entry.getEvent().getName() + "'", Toast.LENGTH_SHORT).show();
	}
}
