package com.paypal.android.MEP;

/**
 * Stand-in for the PayPal MEP result delegate: told how a checkout ended.
 */
public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentCanceled(String paymentStatus);
}
