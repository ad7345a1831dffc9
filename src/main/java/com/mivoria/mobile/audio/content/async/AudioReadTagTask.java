/*
 * Loads the tags of one audio item from the remote content hub and hands them to the tag screen.
 * doInBackground takes exactly one argument, the audio id, and fills a fresh list through
 * readTags. onPostExecute then passes the list to the activity's displayTags on the UI thread.
 * readTags turns each reply line into one AudioTag; if any step throws, the error flag makes the
 * whole result null rather than a partial list.
 */
package com.mivoria.mobile.audio.content.async;

import android.os.AsyncTask;

import com.mivoria.mobile.audio.content.AudioPearlTagActivity;
import com.mivoria.mobile.audio.content.bean.AudioTag;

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

public class AudioReadTagTask extends AsyncTask<String, Void, ArrayList<AudioTag>> {
	private AudioPearlTagActivity activity;
	/**
	 * Set only by readTags when an exception occurs. doInBackground checks it to discard a partly
	 * filled list.
	 */
	private boolean error;

	private final String DELIMITER = "#";

	public AudioReadTagTask(AudioPearlTagActivity activity) {
		this.activity = activity;
		this.error = false;
	}

	@Override
	protected ArrayList<AudioTag> doInBackground(String... params) {
		if (params.length != 1)
			return null;

		String idPearl = params[0];
		ArrayList<AudioTag> listTags = new ArrayList<AudioTag>();
		readTags(listTags, idPearl);

		if (error)
			listTags = null;

		return listTags;
	}

	@Override
	protected void onPostExecute(ArrayList<AudioTag> listTags) {
		activity.displayTags(listTags);
	}

	public void readTags(ArrayList<AudioTag> listTags, String idPearl) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://www.contenthub.example/service/app/audio_content_hub.php");

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("index_db", "1"));
			nameValuePairs.add(new BasicNameValuePair("table", "tag"));
			nameValuePairs.add(new BasicNameValuePair("cmd", "select"));

			nameValuePairs.add(new BasicNameValuePair("audio", idPearl));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String line;
			// Each line is a run of '#'-terminated name=value fields. For example,
			// "tag=rock#count=5#" gives tag "rock" and count 5. Text after the last '#' is never
			// read, so "tag=rock#count=5" sets only the tag. A line with no fields still adds an
			// empty AudioTag.
			while ((line = rd.readLine()) != null) {
				AudioTag tag = new AudioTag();

				int nextPos = 0;
				int prevPos = 0;
				while ((nextPos = line.indexOf(DELIMITER, prevPos)) >= 0) {
					String temp = line.substring(prevPos, nextPos);
					int equalPos = temp.indexOf("=");
					// A field with no '=' is skipped, as is any name other than tag or count.
					if (equalPos >= 0) {
						String what = temp.substring(0, equalPos);
						String value = temp.substring(equalPos + 1);
						if (what.equalsIgnoreCase("tag")) {
							tag.setTag(value);
						} else if (what.equalsIgnoreCase("count")) {
							// A non-numeric count throws NumberFormatException, which the catch
							// below turns into an error for the whole request.
							tag.setCount(Integer.valueOf(value));
						}
					}

					prevPos = nextPos + 1;
				}

				listTags.add(tag);
			}
		} catch (Exception e) {
			this.error = true;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
