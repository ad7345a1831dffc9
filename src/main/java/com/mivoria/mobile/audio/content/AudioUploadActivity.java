/*
 * Uploads one recording as a pearl. onCreate fills in the title from the file name. A click
 * requires a stored user token: without one a dialog is shown, otherwise a progress dialog opens
 * and AudioUploadPearlTask receives seven strings in a fixed order: token, channel position,
 * title, comment, MIME type, path and duration. The task answers through finishUpload, which
 * closes the progress dialog and shows a message for the result code.
 */
package com.mivoria.mobile.audio.content;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.content.async.AudioUploadPearlTask;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.common.ui.AdFrontActivity;

import java.io.File;

/**
 * Uploads one recording (the "cur_file" extra) to the content hub as a pearl.
 */
public class AudioUploadActivity extends AdFrontActivity implements View.OnClickListener {
	private String strCurFilePath;
	private EditText etTitle;
	private EditText etComment;
	private Spinner spinnerChannel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_upload);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		strCurFilePath = getIntent().getStringExtra("cur_file");
		String name = new File(strCurFilePath).getName();
		etTitle = (EditText) findViewById(R.id.editTextTitle);
		// The title is the file name without its last extension, so "talk.wav" gives "talk".
		etTitle.setText(name.substring(0, name.lastIndexOf(".")));
		etComment = (EditText) findViewById(R.id.editTextComment);
		spinnerChannel = (Spinner) findViewById(R.id.spinnerChannel);
		findViewById(R.id.buttonUploadPearl).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Setting setting = CinixApplication.getInstance().getDataSource()
				.selectSettingByKey(CinixDataSource.SETTING_KEY_TOOL_RECORD_USER_TOKEN);
		if (setting == null) {
			showNoTokenDialog();
			return;
		}

		// The suffix after the last dot is lowercased to form the MIME type, so "talk.WAV" is sent
		// as "audio/wav".
		String suffix = strCurFilePath.substring(strCurFilePath.lastIndexOf(".") + 1).toLowerCase();
		showProgressDialog(getString(R.string.uploading));
		// The task reads these strings by position, so their order must not change. The channel is
		// sent as the spinner position in text form.
		new AudioUploadPearlTask(this).execute(setting.getValue(), "" + spinnerChannel.getSelectedItemPosition(),
				etTitle.getText().toString(), etComment.getText().toString(), "audio/" + suffix, strCurFilePath,
				"" + AudioUtils.getAudioDuration(new File(strCurFilePath)));
	}

	/**
	 * Codes not listed below fall to the generic failure message. Only success closes the screen,
	 * so after a failure the entered title and comment remain for another try.
	 */
	public void finishUpload(int code) {
		dismissProgressDialog();
		int idMessage;
		switch (code) {
		case AudioUploadPearlTask.ERROR_CODE_OK:
			idMessage = R.string.upload_ok;
			break;
		case AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_TOKEN_UNVALID:
			idMessage = R.string.upload_token_unknown;
			break;
		case AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_MORE_USER_WITH_SAME_TOKEN:
			idMessage = R.string.upload_token_shared;
			break;
		case AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_QUERY_ERROR:
			idMessage = R.string.upload_query_error;
			break;
		case AudioUploadPearlTask.ERROR_CODE_FAIL_REMOTE_PEARL_UPLOAD_DISABLED:
			idMessage = R.string.upload_disabled;
			break;
		case AudioUploadPearlTask.ERROR_CODE_FAIL_EXCEPTION:
			idMessage = R.string.upload_no_connection;
			break;
		default:
			idMessage = R.string.upload_failed;
		}
		Toast.makeText(this, idMessage, Toast.LENGTH_SHORT).show();
		if (code == AudioUploadPearlTask.ERROR_CODE_OK)
			finish();
	}
}
