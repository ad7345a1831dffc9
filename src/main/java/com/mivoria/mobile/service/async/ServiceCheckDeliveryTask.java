package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.BufferedReader;

/**
 * Asks whether the deliverable is ready (code 0) or not yet (2).
 */
public class ServiceCheckDeliveryTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private AudioServiceProcessActivity activity;

	public ServiceCheckDeliveryTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		return checkDelivery(params[0]);
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.callbackCheckDelivery(code);
	}

	/**
	 * A ready deliverable moves a waiting process to delivered (6), with the due date of the
	 * final payment from the answer's second line.
	 */
	public static int checkDelivery(ServiceProcess p) {
		try {
			BufferedReader rd = ServiceRemoteHub.post(p, "check_delivery");
			int code = Integer.parseInt(rd.readLine().trim());
			if (code == 0 && p.getState() == 5) {
				p.setPaymentDue(Long.parseLong(rd.readLine().trim()));
				p.setState(6);
				CinixApplication.getInstance().getDataSource().updateServiceState(p);
			}
			return code;
		} catch (Exception e) {
			Log.d("cinix", "checking delivery failed: " + e);
			return 6;
		}
	}
}
