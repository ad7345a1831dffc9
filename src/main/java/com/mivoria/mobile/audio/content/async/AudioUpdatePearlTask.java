/*
 * Sends an update for one audio item to the remote content hub. doInBackground reads the audio id
 * and an action name from its arguments and calls updatePearl, which posts them to the audio table
 * with the update command. The reply body is not read. The task result is true unless posting
 * threw, which updatePearl records in the error flag.
 */
package com.mivoria.mobile.audio.content.async;

import android.os.AsyncTask;

import com.mivoria.mobile.audio.content.AudioPearlActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AudioUpdatePearlTask extends AsyncTask<String, Void, Boolean> {
	private AudioPearlActivity activity;
	private boolean error;

	public AudioUpdatePearlTask(AudioPearlActivity audioPearlActivity) {
		this.activity = audioPearlActivity;
		this.error = false;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (params.length == 1)
			return false;

		// Arguments are ordered with the audio id first and the action name second.
		String idPearl = params[0];
		String action = params[1];

		updatePearl(idPearl, action);

		if (!error) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean succ) {

	}

	public void updatePearl(String idPearl, String action) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://www.contenthub.example/service/app/audio_content_hub.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("index_db", "1"));
			nameValuePairs.add(new BasicNameValuePair("table", "audio"));
			nameValuePairs.add(new BasicNameValuePair("cmd", "update"));

			nameValuePairs.add(new BasicNameValuePair("audio_id", idPearl));
			nameValuePairs.add(new BasicNameValuePair("action", action));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			httpclient.execute(httppost);

		} catch (Exception e) {
			// Any failure, from encoding the form to executing the request, lands here. The HTTP
			// status is not checked, so a reply of any status counts as success.
			this.error = true;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

}
