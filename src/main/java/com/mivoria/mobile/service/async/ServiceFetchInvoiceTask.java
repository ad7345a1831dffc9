/*
 * Posts "invoice" with an advance flag and, on code 0, saves the rest of the answer under
 * getInvoiceName for that flag; the code and the flag go back to the activity.
 */
package com.mivoria.mobile.service.async;

import android.os.AsyncTask;
import android.util.Log;

import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.BufferedReader;

/**
 * Downloads the invoice of the advance or of the final payment.
 */
public class ServiceFetchInvoiceTask extends AsyncTask<ServiceProcess, Void, Integer> {
	private AudioServiceProcessActivity activity;
	/**
	 * Set through setAdvance before execute, because both the request and the callback read it;
	 * left unset it is false, which selects the final invoice.
	 */
	private boolean advance;

	public ServiceFetchInvoiceTask(AudioServiceProcessActivity activity) {
		this.activity = activity;
	}

	public void setAdvance(boolean advance) {
		this.advance = advance;
	}

	@Override
	protected Integer doInBackground(ServiceProcess... params) {
		ServiceProcess p = params[0];
		try {
			BufferedReader rd = ServiceRemoteHub.post(p, "invoice", "advance", advance ? "1" : "0");
			int code = Integer.parseInt(rd.readLine().trim());
			if (code == 0) {
				ServiceRemoteHub.save(rd, p.getInvoiceName(advance));
			}
			return code;
		} catch (Exception e) {
			Log.d("cinix", "fetching invoice failed: " + e);
			return 6;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		activity.callbackFetchInvoice(code, advance);
	}
}
