/*
 * Builds a WAV file by hand with a 44-byte header: a RIFF chunk, a 16-byte fmt chunk, then the
 * data chunk. WAV fields are little-endian, while DataOutputStream writes big-endian, so each int
 * and short first goes through reverseBytes. The second write turns a duration into that many zero
 * samples and passes them to the first.
 */
package com.mivoria.mobile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes mono 16-bit 8 kHz PCM WAV files for the tests and the start class.
 */
public class Wav {
	public static final int RATE = 8000;

	public static File write(File file, short[] samples, long lastModified) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("RIFF");
		// The RIFF size counts everything after this field: 36 more header bytes plus 2 bytes per
		// sample.
		out.writeInt(Integer.reverseBytes(36 + samples.length * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(RATE));
		// Byte rate and block align (next) come from one channel of 2-byte samples.
		out.writeInt(Integer.reverseBytes(RATE * 2));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples.length * 2));
		for (short s : samples) {
			out.writeShort(Short.reverseBytes(s));
		}
		out.close();
		// The time is set after close, so later writes cannot move it again.
		file.setLastModified(lastModified);
		return file;
	}

	/**
	 * A silent recording of the given length that ended at lastModified.
	 */
	public static File write(File dir, String name, int ms, long lastModified) throws IOException {
		// RATE * ms / 1000 samples; for example, 100 ms gives 800 samples.
		return write(new File(dir, name), new short[RATE * ms / 1000], lastModified);
	}
}
