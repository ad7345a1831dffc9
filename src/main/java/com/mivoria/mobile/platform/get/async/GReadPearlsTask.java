/*
 * Makes up to two POSTs to the listings "pearls" endpoint, both carrying the same condition and
 * language: "categories" builds the category tree when GManager lacks one, then "select" fetches
 * the pearls. GManager.parseFields parses each answer line. On the UI thread a newly built tree
 * and the pearl list go to GManager. When an activity was given, the first pearl's page opens, or
 * a toast reports that there are no pearls or that the read failed.
 */
package com.mivoria.mobile.platform.get.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.platform.common.Category;
import com.mivoria.mobile.platform.get.GManager;
import com.mivoria.mobile.platform.get.GPearl;
import com.mivoria.mobile.platform.get.GShowPearlDetailsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reads the pearls that match a condition (params: condition, language), and the category tree
 * while GManager has none. With an activity given, the first pearl opens from it.
 */
public class GReadPearlsTask extends AsyncTask<String, Void, ArrayList<GPearl>> {
	private Activity activity;
	/**
	 * Set in the background only once a whole tree was built, and read on the UI thread
	 * afterwards.
	 */
	private SparseArray<Category> mapCategories;

	public GReadPearlsTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected ArrayList<GPearl> doInBackground(String... params) {
		ArrayList<GPearl> listPearls = new ArrayList<GPearl>();
		try {
			if (GManager.getInstance().getRootCategory() == null) {
				SparseArray<Category> map = new SparseArray<Category>();
				// Root with id 0, so categories whose parent is 0 become its children.
				map.put(0, new Category(0, ""));
				SparseIntArray mapParents = new SparseIntArray();
				for (String line : post("categories", params)) {
					HashMap<String, String> fields = GManager.parseFields(line);
					int id = Integer.valueOf(fields.get("id"));
					map.put(id, new Category(id, fields.get("name")));
					mapParents.put(id, Integer.valueOf(fields.get("parent")));
				}
				// Children are linked only after every line is read, so a parent listed after its
				// child is still found. A parent id missing from the answer gives a null parent,
				// and the resulting exception fails the whole read.
				for (int i = 0; i < mapParents.size(); i++) {
					map.get(mapParents.valueAt(i)).getListChildren().add(map.get(mapParents.keyAt(i)));
				}
				mapCategories = map;
			}

			for (String line : post("select", params)) {
				listPearls.add(new GPearl(GManager.parseFields(line)));
			}
		} catch (Exception e) {
			Log.d("cinix", "read pearls: " + e);
			// Null, not an empty list, marks failure, so onPostExecute can tell a failed read from
			// one that found no pearls.
			listPearls = null;
		}
		return listPearls;
	}

	private ArrayList<String> post(String cmd, String[] params) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GManager.URL_LISTINGS + "pearls");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cmd", cmd));
		nameValuePairs.add(new BasicNameValuePair("condition", params[0]));
		nameValuePairs.add(new BasicNameValuePair("lang", params[1]));
		// The form is sent and the response read as UTF-8; the response is split into lines with
		// their terminators dropped, so an empty body gives an empty list.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		HttpResponse response = httpclient.execute(httppost);
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent(), "UTF-8"));

		ArrayList<String> lines = new ArrayList<String>();
		String line;
		while ((line = rd.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	@Override
	protected void onPostExecute(ArrayList<GPearl> listPearls) {
		GManager manager = GManager.getInstance();
		// The tree is stored even when the pearl select failed.
		if (mapCategories != null) {
			manager.setMapCategories(mapCategories);
		}
		if (listPearls == null) {
			if (activity != null) {
				Toast.makeText(activity, R.string.read_pearls_failed, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		manager.setListPearls(listPearls);

		// Without an activity the list is stored silently.
		if (activity == null) {
			return;
		}
		if (listPearls.size() > 0) {
			Intent intent = new Intent(activity, GShowPearlDetailsActivity.class);
			intent.putExtra("index_pearl", 0);
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, R.string.no_pearls, Toast.LENGTH_SHORT).show();
		}
	}
}
