/*
 * Posts an "inc_views" command with the pearl's id to the listings "pearls" endpoint on a
 * background thread; nothing comes back to the caller.
 */
package com.mivoria.mobile.platform.get.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.platform.get.GManager;
import com.mivoria.mobile.platform.get.GPearl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Counts one view of the pearl on the server.
 */
public class GIncPearlViewTask extends AsyncTask<GPearl, Void, Void> {

	@Override
	protected Void doInBackground(GPearl... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GManager.URL_LISTINGS + "pearls");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("cmd", "inc_views"));
			// Only the first pearl passed to execute is sent; calling it with none throws inside
			// the try and is only logged.
			nameValuePairs.add(new BasicNameValuePair("id", "" + params[0].getId()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// The response is not read, and a failed request is logged and dropped.
			httpclient.execute(httppost);
		} catch (Exception e) {
			Log.d("cinix", "inc pearl views: " + e);
		}
		return null;
	}
}
