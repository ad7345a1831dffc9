/*
 * Binds the recordings list. Section items become title headers. Object items become file rows
 * with a suffix-based icon, the name, an info line taken from the fragment's audio-info map, and a
 * checkbox. Checked paths live in mapSelectedFiles, which the adapter owns and the fragment reads
 * through getMapSelectedFiles; the first check shows the fragment's action bar and unchecking the
 * last hides it. setFragment has to run before any file row is bound, because binding reads the
 * fragment's map.
 */
package com.mivoria.mobile.audio.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.graphics.AudioFSFragment;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.LVModelItem;
import com.mivoria.mobile.common.LVModelObjectItem;
import com.mivoria.mobile.common.LVModelSectionItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Section headers and file rows of the recordings list. Each file row has a checkbox; the
 * checked paths are kept in mapSelectedFiles, and the fragment's action bar shows while any is
 * checked.
 */
public class AudioFSAdapter extends ArrayAdapter<LVModelItem> {
	private LayoutInflater inflater;
	private AudioFSFragment fragment;
	/**
	 * Only the keys matter, and every stored value is true. Keys are absolute paths, so a
	 * selection stays with its file across row recycling.
	 */
	private HashMap<String, Boolean> mapSelectedFiles = new HashMap<String, Boolean>();

	public AudioFSAdapter(Context context, List<LVModelItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	public void setFragment(AudioFSFragment fragment) {
		this.fragment = fragment;
	}

	public HashMap<String, Boolean> getMapSelectedFiles() {
		return mapSelectedFiles;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep a recycled convertView on the same layout as the row asking for it: 0 for
		// headers, 1 for files.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).isSection() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can't be clicked or selected; only file rows can.
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LVModelItem item = getItem(position);
		if (item.isSection()) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.audio_fs_section, parent,
					false);
			((TextView) view.findViewById(R.id.textViewTitle)).setText(((LVModelSectionItem) item).getTitle());
			return view;
		}

		View view = convertView != null ? convertView : inflater.inflate(R.layout.audio_fs_row, parent, false);
		final File file = (File) ((LVModelObjectItem) item).getObject();
		String name = file.getName();
		// A name with no dot gives the suffix "". getAudioFormatIndex maps that to -1, and
		// getAudioIcon then shows the first icon.
		int index = name.lastIndexOf(".");
		((ImageView) view.findViewById(R.id.imageViewIcon)).setImageResource(AudioUtils.getAudioIcon(AudioUtils
				.getAudioFormatIndex(index >= 0 ? name.substring(index) : "")));
		((TextView) view.findViewById(R.id.textViewLabel)).setText(name);
		TextView tvInfo = (TextView) view.findViewById(R.id.textViewInfo);
		AudioInfo info = fragment.getMapAudioInfos().get(file.getAbsolutePath());
		tvInfo.setText(info == null ? "" : getInfoText(info));

		CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxFile);
		// The old listener is detached first. Otherwise setChecked on a recycled view would fire
		// the listener of the file that row showed before, and add or remove the wrong path.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(mapSelectedFiles.containsKey(file.getAbsolutePath()));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mapSelectedFiles.put(file.getAbsolutePath(), true);
					// A size of 1 right after a put means the selection just went from empty to
					// one, so the bar is shown once and not on every check.
					if (mapSelectedFiles.size() == 1) {
						fragment.showActionBar();
					}
				} else {
					mapSelectedFiles.remove(file.getAbsolutePath());
					// Only when the last path is removed is the bar hidden.
					if (mapSelectedFiles.isEmpty()) {
						fragment.hideActionBar();
					}
				}
			}
		});
		return view;
	}

	/**
	 * @return the start time and duration of a recording, e.g. "2014/05/01 08:00, 01:30"
	 */
	public static String getInfoText(AudioInfo info) {
		// The start is formatted as "yyyy/MM/dd kk:mm", and the duration in milliseconds goes
		// through generateTimeInfoFromMilli: 90000 gives "01:30". The operation screen also calls
		// this method.
		return AudioUtils.dateFormatEvent.format(info.getCreateTime()) + ", "
				+ AudioUtils.generateTimeInfoFromMilli(info.getDuration());
	}
}
