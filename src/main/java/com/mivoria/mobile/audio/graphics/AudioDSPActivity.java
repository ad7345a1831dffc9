/*
 * Plays one audio file with a scrolling waveform and lets the user adjust preamp gain and toggle
 * noise and silence removal during playback. onCreate resolves the file path, loads or creates its
 * AudioInfo row, binds the waveform view, two seek bars and their labels, and then starts an
 * AudioPlaybackWaveTask given this activity. Position changes reach the UI through updateProgress,
 * which posts its work to the UI thread. The seek bar and checkbox handlers push gain and commands
 * to the player. The DSP controls act only when BillingManager reports wave post-processing
 * enabled; otherwise they open an upgrade dialog.
 */
package com.mivoria.mobile.audio.graphics;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.proc.AudioPlaybackWaveTask;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.billing.BillingManager;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.io.File;

public class AudioDSPActivity extends CommonActionBarActivity implements
		OnSeekBarChangeListener {

	/**
	 * True while playback is paused. It is toggled by the play/pause button and set by a negative
	 * value in updateProgress.
	 */
	private boolean paused;
	private TextView tvPreampProgress;
	private TextView tvProgressCurrent;
	private TextView tvProgressTotal;
	private SeekBar sbProgress;
	private ImageButton ib;
	private AudioWaveFormView waveform;
	private SeekBar sbPreamp;
	private int maxPreamp;

	private AudioPlaybackWaveTask player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_dsp);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		ib = (ImageButton) findViewById(R.id.imageButtonAudioPauseOrPlay);

		String strCurFilePath = null;
		if (savedInstanceState != null) {
			strCurFilePath = savedInstanceState.getString("cur_file");
		} else {
			if (getIntent() != null)
				strCurFilePath = getIntent().getStringExtra("cur_file");
		}

		// Without a path there is nothing to play, so the screen closes before touching any views.
		if (strCurFilePath == null) {
			finish();
			return;
		}

		CinixDataSource ds = CinixApplication.getInstance().getDataSource();
		info = ds.selectAudioInfoByPath(strCurFilePath);

		// A file not yet in the database gets a new row. Its creation time is estimated as the
		// last-modified time minus the duration; for example, a file modified at 100000 ms with a
		// 30000 ms clip gives 70000 ms.
		if (info == null) {
			File file = new File(strCurFilePath);
			int duration = AudioUtils.getAudioDuration(file);
			long created = file.lastModified() - duration;

			int id = ds.insertAudioInfo(strCurFilePath, created);
			ds.updateAudioInfoDuration(id, duration);

			info = ds.selectAudioInfoById(id);
		}

		waveform = (AudioWaveFormView) findViewById(R.id.waveform);
		waveform.setAudioInfo(info);

		// A non-zero code from the waveform view closes the screen before the player is created.
		if (waveform.getErrorCode() != 0) {
			Log.d("recorder", "error code");
			finish();
			return;
		}

		// The preamp range is 0 to 40 dB, moving in 1 dB steps of the seek bar.
		maxPreamp = 40;
		tvPreampProgress = (TextView) findViewById(R.id.textViewPreampProgress);

		sbPreamp = (SeekBar) findViewById(R.id.seekBarPreamp);
		sbPreamp.setMax(maxPreamp);
		// Tags let the one shared listener tell the two seek bars apart.
		sbPreamp.setTag("preamp");
		sbPreamp.setOnSeekBarChangeListener(this);

		tvPreampProgress.setText(0 + "/" + maxPreamp);

		tvProgressCurrent = (TextView) findViewById(R.id.textViewAudioCurrent);
		tvProgressTotal = (TextView) findViewById(R.id.textViewAudioTotal);
		sbProgress = (SeekBar) findViewById(R.id.seekBarAudioProgress);
		sbProgress.setMax(info.getDuration());
		sbProgress.setTag("progress");
		sbProgress.setOnSeekBarChangeListener(this);
		tvProgressTotal.setText(AudioUtils.generateTimeInfoFromMilli(info
				.getDuration()));

		// Playback starts at once, so paused starts false.
		player = new AudioPlaybackWaveTask(strCurFilePath, this);
		player.execute();
		paused = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cur_file", info.getPath());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Set in onCreate. Its path is what onSaveInstanceState stores, so a recreated screen reopens
	 * the same file.
	 */
	private AudioInfo info;

	public void updateProgress(final int val) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Non-negative values are positions in milliseconds that move the bar, the label
				// and the waveform window. A negative value rewinds the player to 0, resets the
				// bar and label, and shows the play icon in the paused state.
				if (val >= 0) {
					sbProgress.setProgress(val);
					tvProgressCurrent.setText(AudioUtils
							.generateTimeInfoFromMilli(val));

					waveform.updateWindow(val);
				} else {
					sbProgress.setProgress(0);
					tvProgressCurrent
							.setText(AudioUtils.generateTimeInfoFromMilli(0L));
					player.setCurrentPositionInMilli(0L, false);
					ib.setImageResource(R.drawable.audio_play);
					paused = true;
				}
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags act here. Progress set by updateProgress also fires this listener, but
		// with fromUser false, so it does not feed back into the player.
		if (fromUser) {
			String tag = seekBar.getTag().toString();
			if (tag.equalsIgnoreCase("progress")) {
				player.setCurrentPositionInMilli(progress, true);
				if (!paused) {
					paused = false;
					ib.setImageResource(R.drawable.audio_pause);
				}
			} else if (tag.equalsIgnoreCase("preamp")) {
				tvPreampProgress.setText(progress + "/" + maxPreamp);

				if (BillingManager.isWavePostprocEnabled()) {
					// Converts decibels to linear amplitude: 0 dB gives 1, 20 dB gives 10 and 40
					// dB gives 100. The player receives the dB value and the waveform receives the
					// linear factor.
					double gain_linear = Math.pow(10, progress / 20.);
					player.setPreampInDB(progress);
					waveform.setPreamp(gain_linear);
				} else {
					showUpgradeDialog(R.string.upgrade_dsp);
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Each checkbox sends its current checked state as the on/off value of its processing command.
	 */
	public void onCheckBoxClicked(View view) {
		if (!BillingManager.isWavePostprocEnabled()) {
			showUpgradeDialog(R.string.upgrade_dsp);
		} else {
			int id = view.getId();
			CheckBox cb = (CheckBox) view;

			switch (id) {
			case R.id.checkBoxNoise:
				player.setCommand(AudioPlaybackWaveTask.COMMAND_NOISE_REMOVAL, cb.isChecked());
				break;
			case R.id.checkBoxSilence:
				player.setCommand(AudioPlaybackWaveTask.COMMAND_SILENCE_REMOVAL, cb.isChecked());
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the player on a back press before the activity finishes. When onDestroy calls
			// cleanup again, it does nothing, because the reference is already null.
			cleanup();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	/**
	 * Stops the player at most once and drops the reference. Later calls and the null checks in
	 * handleOnClick then see no player.
	 */
	private void cleanup() {
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	public void handleOnClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonAudioPauseOrPlay:
			if (!paused) {
				if (player != null) {
					player.pause();
				}
				ib.setImageResource(R.drawable.audio_play);
			} else {
				if (player != null) {
					player.start();
				}
				ib.setImageResource(R.drawable.audio_pause);
			}
			// The flag flips even when there is no player, which keeps the icon and the state in
			// step.
			paused = !paused;
			break;
		}
	}
}
