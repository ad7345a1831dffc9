/*
 * Uploads a recorded audio file with its metadata to the remote content hub and reports an integer
 * result code to the upload screen. doInBackground unpacks seven ordered string arguments and
 * calls uploadAudio. uploadAudio builds a multipart insert request for the audio table, posts it
 * over HTTPS, and maps the first character of the reply's first line to one of the ERROR_CODE
 * constants. onPostExecute hands that code to the activity's finishUpload on the UI thread.
 */
package com.mivoria.mobile.audio.content.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.audio.content.AudioUploadActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AudioUploadPearlTask extends AsyncTask<String, Void, Integer> {
	private AudioUploadActivity activity;

	public AudioUploadPearlTask(AudioUploadActivity audioUploadActivity) {
		this.activity = audioUploadActivity;
	}

	/**
	 * These are local result codes, and the remote reply digits map onto them with shifts. A reply
	 * starting with "1" gives 2 and one starting with "3" gives 4, while "0" and "9" keep their
	 * value. Any exception yields 7, and any other reply yields 99.
	 */
	public static final int ERROR_CODE_FAIL_EXCEPTION = 7;
	public static final int ERROR_CODE_FAIL_NO_PARAM = 1;
	public static final int ERROR_CODE_FAIL_REMOTE_TOKEN_UNVALID = 2;
	public static final int ERROR_CODE_FAIL_REMOTE_MORE_USER_WITH_SAME_TOKEN = 3;
	public static final int ERROR_CODE_FAIL_REMOTE_QUERY_ERROR = 4;
	public static final int ERROR_CODE_FAIL_REMOTE_PEARL_UPLOAD_DISABLED = 9;
	public static final int ERROR_CODE_FAIL_OTHER = 99;
	public static final int ERROR_CODE_OK = 0;

	@Override
	protected Integer doInBackground(String... params) {
		// The argument order is token, channel id, title, comment, MIME type, file path, duration.
		// Any other count returns 1 without sending a request.
		if (params.length != 7)
			return ERROR_CODE_FAIL_NO_PARAM;

		String token = params[0];
		String idChannel = params[1];
		String title = params[2];
		String comment = params[3];
		String mime = params[4];
		String path = params[5];
		String duration = params[6];

		return uploadAudio(token, idChannel, title, comment, mime, path, duration);
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.finishUpload(code);
	}

	public int uploadAudio(String token, String idChannel, String title,
			String comment, String mime, String path, String duration) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://www.contenthub.example/service/app/audio_content_hub.php");

		try {

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			entity.addPart("index_db", new StringBody("1"));
			entity.addPart("table", new StringBody("audio"));
			entity.addPart("cmd", new StringBody("insert"));

			entity.addPart("token", new StringBody(token));
			entity.addPart("channel", new StringBody(idChannel));
			// Sends the device's default language code, for example "en", with the upload.
			String lang = Locale.getDefault().getLanguage();
			entity.addPart("lang", new StringBody(lang));

			// Title and comment are encoded as UTF-8; the other text parts use StringBody's
			// default charset.
			entity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
			// An empty comment is left out of the request rather than sent as an empty part. A
			// null comment would throw here and end as the exception code.
			if (!comment.equalsIgnoreCase(""))
				entity.addPart("comment", new StringBody(comment, Charset.forName("UTF-8")));

			entity.addPart("duration", new StringBody(duration));

			// The file at path is attached as the audio part, labelled with the caller's MIME
			// type.
			entity.addPart("audio",
					new FileBody(new File(path), mime));

			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			// An empty reply makes readLine return null, so trim throws and the result is the
			// exception code.
			String line = rd.readLine();
			line = line.trim();
			Log.d("recorder", "line: " + line);
			// Only the first character is checked, so "0" and "0 ok" both mean success, and a
			// reply of "10" reads as code 1.
			if (line.startsWith("0"))
				return ERROR_CODE_OK;
			else if (line.startsWith("1"))
				return ERROR_CODE_FAIL_REMOTE_TOKEN_UNVALID;
			else if (line.startsWith("2"))
				return ERROR_CODE_FAIL_REMOTE_MORE_USER_WITH_SAME_TOKEN;
			else if (line.startsWith("3"))
				return ERROR_CODE_FAIL_REMOTE_QUERY_ERROR;
			else if (line.startsWith("9"))
				return ERROR_CODE_FAIL_REMOTE_PEARL_UPLOAD_DISABLED;
			else
				return ERROR_CODE_FAIL_OTHER;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_CODE_FAIL_EXCEPTION;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}
}
