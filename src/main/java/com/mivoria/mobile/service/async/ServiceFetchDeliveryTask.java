/*
 * Posts "delivery" and reads the answer in order: a numeric code, then on 0 a file name, then the
 * content, which ServiceRemoteHub.save writes under that name. The name is recorded in the process
 * and stored, and the code goes back to the activity.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.BufferedReader;

/**
 * Downloads the deliverable; the answer's second line names it.
 */
public class ServiceFetchDeliveryTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private AudioServiceProcessActivity activity;

	public ServiceFetchDeliveryTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		ServiceProcess p = params[0];
		try {
			BufferedReader rd = ServiceRemoteHub.post(p, "delivery");
			int code = Integer.parseInt(rd.readLine().trim());
			if (code == 0) {
				// The name line must be read before save, so that the saved content starts after
				// it.
				String name = rd.readLine().trim();
				ServiceRemoteHub.save(rd, name);
				p.setToPath(name);
				CinixApplication.getInstance().getDataSource().updateServiceState(p);
			}
			return code;
		} catch (Exception e) {
			Log.d("cinix", "fetching delivery failed: " + e);
			return 6;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.callbackFetchDelivery(code);
	}
}
