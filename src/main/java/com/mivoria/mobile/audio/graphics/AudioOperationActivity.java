/*
 * Shows one recording, named by its path in the "cur_file" extra, and sends it on to the playback,
 * comment or upload screen. onCreate builds a header from the file name, with an icon picked by
 * the name's suffix, and wires the three buttons. onResume reloads the info line from the database
 * each time the screen comes back, so changes made on the launched screens show up. onClick passes
 * the same path to whichever screen the button names, and adds the current info text for the
 * comment screen.
 */
package com.mivoria.mobile.audio.graphics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.content.AudioUploadActivity;
import com.mivoria.mobile.audio.model.AudioFSAdapter;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.io.File;

/**
 * The actions on one recording (the "cur_file" extra).
 */
public class AudioOperationActivity extends CommonActionBarActivity implements View.OnClickListener {
	/**
	 * The path from the launching intent; it is the key for the database lookup and the extra
	 * handed to every next screen.
	 */
	private String strCurFilePath;
	/**
	 * The info line last shown: "" when the database has no row for the path. It is refreshed on
	 * every resume.
	 */
	private String curFileInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_operation);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		strCurFilePath = getIntent().getStringExtra("cur_file");

		// Inflated without a parent, then inserted at index 0 so it sits above the layout's own
		// children.
		View header = getLayoutInflater().inflate(R.layout.audio_header, null);
		String name = new File(strCurFilePath).getName();
		((ImageView) header.findViewById(R.id.imageViewChannelAudioIcon)).setImageResource(AudioUtils
				.getAudioIcon(AudioUtils.getAudioFormatIndex(name.substring(name.lastIndexOf(".")))));
		((TextView) header.findViewById(R.id.textViewChannelAudioTitle)).setText(name);
		((LinearLayout) findViewById(R.id.mainLayout)).addView(header, 0);

		findViewById(R.id.buttonPlay).setOnClickListener(this);
		findViewById(R.id.buttonComment).setOnClickListener(this);
		findViewById(R.id.buttonUpload).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done here rather than in onCreate so that a comment or duration stored while another
		// screen was on top is shown on return.
		AudioInfo info = CinixApplication.getInstance().getDataSource().selectAudioInfoByPath(strCurFilePath);
		curFileInfo = info == null ? "" : AudioFSAdapter.getInfoText(info);
		((TextView) findViewById(R.id.textViewChannelAudioInfo)).setText(curFileInfo);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Put before the switch so each of the three targets receives the path.
		intent.putExtra("cur_file", strCurFilePath);
		switch (v.getId()) {
		case R.id.buttonPlay:
			intent.setClass(this, AudioDSPActivity.class);
			break;
		case R.id.buttonComment:
			intent.setClass(this, AudioCommentActivity.class);
			intent.putExtra("cur_file_info", curFileInfo);
			break;
		case R.id.buttonUpload:
			intent.setClass(this, AudioUploadActivity.class);
			break;
		}
		startActivity(intent);
	}
}
