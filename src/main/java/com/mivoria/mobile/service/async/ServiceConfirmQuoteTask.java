/*
 * Sends "confirm" with the selected quote index through ServiceRemoteHub and reads a numeric code
 * from the answer's first line. On 0 it advances and stores the state, then reports the code to
 * the activity.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

/**
 * Confirms the chosen quote; the process then waits for its advance (4) or, with none due, for
 * the delivery (5).
 */
public class ServiceConfirmQuoteTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private AudioServiceProcessActivity activity;

	public ServiceConfirmQuoteTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		ServiceProcess p = params[0];
		try {
			int code = Integer.parseInt(ServiceRemoteHub.post(p, "confirm", "quote", "" + p.getIndexQuoteSelected())
					.readLine().trim());
			if (code == 0) {
				p.setState(p.getAdvancePaymentRatio() == 0 ? 5 : 4);
				CinixApplication.getInstance().getDataSource().updateServiceState(p);
			}
			return code;
		} catch (Exception e) {
			Log.d("cinix", "confirming quote failed: " + e);
			// Any exception, such as an empty or non-numeric first line, yields 6.
			return 6;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		if (code == 0) {
			// ServiceRemoteHub.start runs only after a successful confirmation, before the
			// activity is told.
			ServiceRemoteHub.start();
		}
		activity.finishConfirmingQuote(code);
	}
}
