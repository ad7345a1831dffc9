/*
 * Sends a new service request as a multipart POST to the same server address that ServiceRemoteHub
 * polls. The parts are the process's token, type, languages, deadline, instruction and source
 * file. The first answer line is a code, and when it is 0 the second line holds the new job id. On
 * success the process gets that id and state 2, which the hub's polling then picks up.
 * onPostExecute hands the resulting code to the activity's finishSendingServiceRequest on the main
 * thread.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads the file and the request; the server answers with the job id, and the process is
 * requested (state 2).
 */
public class ServiceRequestTask extends AsyncTask<ServiceProcess, Void, Integer> {
	/**
	 * Receives the result code in onPostExecute; the task holds a reference to it for its whole
	 * run.
	 */
	private AudioServiceProcessActivity activity;

	/**
	 * A non-zero code from the server is returned unchanged, so the activity can also receive
	 * values other than these constants.
	 */
	public static final int ERROR_CODE_OK = 0;
	public static final int ERROR_CODE_FAIL_OFFLINE = 2;
	public static final int ERROR_CODE_FAIL_JOB = 3;
	public static final int ERROR_CODE_FAIL_NO_RESPONSE = 5;

	public ServiceRequestTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		ServiceProcess p = params[0];
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ServiceRemoteHub.URL_SERVICE);

		try {
			Charset utf8 = Charset.forName("UTF-8");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			entity.addPart("cmd", new StringBody("request"));
			entity.addPart("token", new StringBody(p.getToken()));
			entity.addPart("type", new StringBody("" + p.getType()));
			entity.addPart("from_lang", new StringBody("" + p.getFromLang()));
			entity.addPart("to_lang", new StringBody("" + p.getToLang()));
			entity.addPart("deadline", new StringBody("" + p.getDeadline()));
			// Only the free-text instruction is given an explicit UTF-8 charset; the other text
			// parts use StringBody's default.
			entity.addPart("instruction", new StringBody(p.getInstruction(), utf8));
			entity.addPart("file", new FileBody(new File(p.getFromPath())));

			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = rd.readLine();
			// An empty answer body gives 5 instead of a parse failure.
			if (line == null) {
				return ERROR_CODE_FAIL_NO_RESPONSE;
			}
			Log.d("cinix", "service request: " + line);
			// A non-numeric code line throws NumberFormatException, which the catch reports as 2.
			int code = Integer.parseInt(line.trim());
			if (code != ERROR_CODE_OK) {
				return code;
			}
			line = rd.readLine();
			if (line == null) {
				return ERROR_CODE_FAIL_JOB;
			}
			p.setIdJob(Integer.parseInt(line.trim()));
			// State 2 is set only after the job id has been parsed and stored.
			p.setState(2);
			return ERROR_CODE_OK;
		} catch (Exception e) {
			Log.d("cinix", "service request failed: " + e);
			return ERROR_CODE_FAIL_OFFLINE;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.finishSendingServiceRequest(code);
	}
}
