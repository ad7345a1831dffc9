package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the PayPal MEP checkout screen: nothing is paid here, so it answers
 * RESULT_CANCELED, unless a test's own call to PayPal.setPaidForTest set it paid.
 */
public class PayPalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PayPal.isPaid()) {
			PayPal.delegate.onPaymentSucceeded("stand-in", "COMPLETED");
			setResult(RESULT_OK);
		} else {
			PayPal.delegate.onPaymentCanceled("CANCELED");
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
