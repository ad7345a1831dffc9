/*
 * Posts "deny", reads a numeric code from the answer's first line and reports it to the activity
 * on the UI thread.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

/**
 * Denies all quotes; the request is cancelled, its state turns negative.
 */
public class ServiceDenyQuoteTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private AudioServiceProcessActivity activity;

	public ServiceDenyQuoteTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		ServiceProcess p = params[0];
		try {
			int code = Integer.parseInt(ServiceRemoteHub.post(p, "deny").readLine().trim());
			if (code == 0) {
				// Negating keeps the step at which the order was denied, so state 3 becomes -3; a
				// state of 0 stays 0.
				p.setState(-p.getState());
				CinixApplication.getInstance().getDataSource().updateServiceState(p);
			}
			return code;
		} catch (Exception e) {
			Log.d("cinix", "denying quote failed: " + e);
			// Any exception, including a missing or non-numeric code line, yields 6.
			return 6;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.finishDenyingQuote(code);
	}
}
