/*
 * Fetches one setting value from the remote content hub on a background thread. doInBackground
 * accepts exactly one argument, the key, and passes it to readSetting, which posts a form
 * selecting from the setting table and returns the first line of the reply, trimmed. Any other
 * number of arguments yields null, and a failed request yields the string "invalid".
 */
package com.mivoria.mobile.audio.content.async;

import android.os.AsyncTask;

import com.mivoria.mobile.common.ui.AdFrontActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AudioReadSettingTask extends AsyncTask<String, Void, String> {
	private AdFrontActivity activity;

	public AudioReadSettingTask(AdFrontActivity adFrontActivity) {
		this.activity = adFrontActivity;
	}

	@Override
	protected String doInBackground(String... params) {
		if (params.length != 1)
			return null;

		String key = params[0];
		String value = readSetting(key);
		return value;
	}

	@Override
	protected void onPostExecute(String value) {

	}

	public String readSetting(String key) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://www.contenthub.example/service/app/audio_content_hub.php");

		// This value is returned unchanged when anything in the try block throws. That includes an
		// empty reply, where readLine gives null and trim fails before value is assigned.
		String value = "invalid";

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("index_db", "1"));
			nameValuePairs.add(new BasicNameValuePair("table", "setting"));
			nameValuePairs.add(new BasicNameValuePair("cmd", "select"));

			nameValuePairs.add(new BasicNameValuePair("key", key));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String line = rd.readLine();
			line = line.trim();

			value = line;
		} catch (Exception e) {

		} finally {
			// This runs on both success and failure, so the client created for this call always
			// releases its connections.
			httpclient.getConnectionManager().shutdown();
		}

		return value;
	}
}
