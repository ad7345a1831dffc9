/*
 * Copies each path in the task's first argument list into a "share" folder under the activity's
 * cache directory, off the main thread. Each file is reported to the fragment through a progress
 * update, and the overall result arrives through onPostExecute. setFragment must be called before
 * execute, because it sets both the fragment that receives the callbacks and the target folder
 * that doInBackground writes to.
 */
package com.mivoria.mobile.audio.async;

import android.os.AsyncTask;

import com.mivoria.mobile.audio.backend.AudioRecordService;
import com.mivoria.mobile.audio.graphics.AudioFSFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies the selected recordings to a folder other apps can read, so they can be shared. The
 * file being recorded is skipped. Each file is reported as (from, to, "1" copied or "0" not).
 */
public class AudioMultipleFileCopyTask extends AsyncTask<ArrayList<String>, String, Boolean> {
	private AudioFSFragment fragment;
	private File dirShare;

	public void setFragment(AudioFSFragment fragment) {
		this.fragment = fragment;
		dirShare = new File(fragment.getActivity().getCacheDir(), "share");
	}

	@Override
	protected Boolean doInBackground(ArrayList<String>... params) {
		// The result of mkdirs is ignored. If the folder already exists it returns false, and a
		// folder that cannot be created shows up as failed copies.
		dirShare.mkdirs();
		boolean succ = true;
		for (String from : params[0]) {
			// The file being recorded is matched by exact path string. It is reported with a null
			// target and "0" but leaves succ unchanged, so skipping it alone still gives true.
			if (from.equals(AudioRecordService.getCurFilePath())) {
				publishProgress(from, null, "0");
				continue;
			}
			// The target keeps only the source's file name. Two sources with the same name in
			// different folders write to the same target, and the later copy overwrites the
			// earlier one.
			File to = new File(dirShare, new File(from).getName());
			boolean copied = copy(new File(from), to);
			// The file is made readable by every user even when the copy failed.
			to.setReadable(true, false);
			// succ stays true only if every file actually attempted copied.
			succ &= copied;
			publishProgress(from, to.getAbsolutePath(), copied ? "1" : "0");
		}
		return succ;
	}

	/**
	 * Copies in 8 KiB chunks until read returns 0 or less; any exception makes the result false.
	 */
	private boolean copy(File from, File to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Runs on the UI thread with the three values from publishProgress: source, target (null
		// when skipped), and "1" or "0".
		fragment.handleShareProgressUpdate(values[0], values[1], values[2]);
	}

	@Override
	protected void onPostExecute(Boolean succ) {
		fragment.handleSharePostExecute(succ);
	}
}
