/*
 * Lets the user view and edit the stored comment of one audio file. onCreate takes the file path
 * and a display info string from the saved state or the launching intent, and builds a header with
 * a format icon, file name and info. It then loads the file's AudioInfo row from the data source
 * to fill the editor. The save action writes a changed, non-empty comment to the database and
 * closes the screen, while onSaveInstanceState keeps unsaved text across recreation.
 */
package com.mivoria.mobile.audio.graphics;

import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.backend.AudioInfo;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.io.File;

public class AudioCommentActivity extends CommonActionBarActivity {
	private String strComment;
	private EditText etComment;
	private String strCurFilePath;
	private String curFileinfo;
	private AudioInfo info;
	private CinixDataSource ds;
	private File curFile;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("cur_file", strCurFilePath);
		outState.putString("cur_file_info", curFileinfo);
		// Captures the editor's current text, not the stored comment, so unsaved edits survive
		// recreation.
		strComment = etComment.getText().toString();
		outState.putString("comment", strComment);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_comment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ds = CinixApplication.getInstance().getDataSource();
		// Saved state takes precedence over the intent, so a recreated screen keeps the same file.
		if (savedInstanceState != null) {
			strCurFilePath = savedInstanceState.getString("cur_file");
			curFileinfo = savedInstanceState.getString("cur_file_info");
		} else {
			if (getIntent() != null) {
				strCurFilePath = getIntent().getStringExtra("cur_file");
				curFileinfo = getIntent().getStringExtra("cur_file_info");
			}
		}

		LinearLayout root = (LinearLayout) findViewById(R.id.mainLayout);
		LayoutInflater li = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View header = li.inflate(R.layout.audio_header, null);
		ImageView ivIcon = (ImageView) header
				.findViewById(R.id.imageViewChannelAudioIcon);
		// The suffix keeps the dot and selects the icon; for example, "/rec/a.b.wav" gives ".wav".
		// The path must contain a dot or substring throws.
		int index = strCurFilePath.lastIndexOf(".");
		String suffix = strCurFilePath.substring(index);
		ivIcon.setImageResource(AudioUtils.getAudioIcon(AudioUtils
				.getAudioFormatIndex(suffix)));
		root.addView(header, 0);

		curFile = new File(strCurFilePath);
		// The row must already exist for this path; unlike the DSP screen, this screen inserts
		// nothing when the row is missing.
		info = ds.selectAudioInfoByPath(strCurFilePath);
		strComment = info.getComment();

		// A restored draft replaces the database comment loaded just above.
		if (savedInstanceState != null) {
			strComment = savedInstanceState.getString("comment");
		}

		TextView tvTitle = (TextView) header
				.findViewById(R.id.textViewChannelAudioTitle);
		tvTitle.setText(curFile.getName());

		TextView tvInfo = (TextView) header
				.findViewById(R.id.textViewChannelAudioInfo);
		tvInfo.setText(curFileinfo);

		etComment = (EditText) findViewById(R.id.editTextChannelAudioComment);
		etComment.setText(strComment);
		// Places the cursor at the end of the text.
		etComment.setSelection(etComment.getText().length());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_act_comment_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			// Because the text is trimmed, a whitespace-only entry counts as empty and is refused.
			strComment = etComment.getText().toString().trim();
			if (strComment.length() > 0) {
				if (strComment.equals(info.getComment())) {
					Toast.makeText(this, R.string.no_change_to_comment,
							Toast.LENGTH_SHORT).show();
				} else {
					// The database is updated before the in-memory object, so the next comparison
					// against info sees the new comment.
					ds.updateAudioInfoComment(info, strComment);
					info.setComment(strComment);
					Toast.makeText(this, R.string.comment_saved,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(this, R.string.no_comment_to_save,
						Toast.LENGTH_SHORT).show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
