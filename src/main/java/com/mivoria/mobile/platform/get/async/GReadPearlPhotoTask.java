/*
 * Fetches a photo URL with a plain GET on a background thread and decodes the bytes into a Bitmap.
 * Back on the UI thread it stores the bitmap in GManager under the pearl and photo index given at
 * construction.
 */
package com.mivoria.mobile.platform.get.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.platform.get.GManager;
import com.mivoria.mobile.platform.get.GPearl;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one photo of a pearl (param: its url) and hands it to GManager.
 */
public class GReadPearlPhotoTask extends AsyncTask<String, Void, Bitmap> {
	private GPearl pearl;
	private int indexPhoto;

	public GReadPearlPhotoTask(GPearl pearl, int indexPhoto) {
		this.pearl = pearl;
		this.indexPhoto = indexPhoto;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// decodeByteArray returns null for bytes that are not an image, which onPostExecute
			// treats like a failed download.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.d("cinix", "read pearl photo: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap photo) {
		// A null result leaves GManager untouched.
		if (photo != null) {
			GManager.getInstance().setPhoto(pearl, indexPhoto, photo);
		}
	}
}
