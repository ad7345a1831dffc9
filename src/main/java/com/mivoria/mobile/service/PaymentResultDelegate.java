/*
 * Receives the checkout's success or cancel callback and writes a title, a message and a detail
 * line into three static fields of AudioServiceProcessActivity. Whichever callback ran last
 * decides what is shown.
 */
package com.mivoria.mobile.service;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Keeps how the checkout ended in the service screen's result fields.
 */
public class PaymentResultDelegate implements PayPalResultDelegate, Serializable {
	private static final long serialVersionUID = 1L;

	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		AudioServiceProcessActivity.resultTitle = "SUCCESS";
		AudioServiceProcessActivity.resultInfo = "You have successfully completed your transaction.";
		AudioServiceProcessActivity.resultExtra = "Transaction ID: " + payKey;
	}

	public void onPaymentCanceled(String paymentStatus) {
		AudioServiceProcessActivity.resultTitle = "CANCELED";
		AudioServiceProcessActivity.resultInfo = "The transaction has been cancelled.";
		// The status string appears only in the cancel case.
		AudioServiceProcessActivity.resultExtra = "Status: " + paymentStatus;
	}
}
