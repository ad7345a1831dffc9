/*
 * Posts "paid" with the result code and message set beforehand, and returns the server's numeric
 * code, or 6 on any exception.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.service.ServiceProcess;

/**
 * Tells the server how a payment ended: 0 paid, 1 cancelled, 2 failed (with the message).
 */
public class ServicePostPaidTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private int paymentResult;
	/**
	 * Starts empty, so without setPaymentMessage the message parameter is sent empty.
	 */
	private String paymentMessage = "";

	public void setPaymentResult(int paymentResult) {
		this.paymentResult = paymentResult;
	}

	public void setPaymentMessage(String paymentMessage) {
		this.paymentMessage = paymentMessage;
	}

	/**
	 * No onPostExecute is defined, so the returned code reaches no caller through this task.
	 */
	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		try {
			return Integer.parseInt(ServiceRemoteHub.post(params[0], "paid", "result", "" + paymentResult,
					"message", paymentMessage).readLine().trim());
		} catch (Exception e) {
			Log.d("cinix", "posting payment failed: " + e);
			return 6;
		}
	}
}
