package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the PayPal MEP library, which is not part of this build (only the members the
 * service screen calls). A checkout answers unpaid (RESULT_CANCELED) unless a test's own call
 * to setPaidForTest set it paid.
 */
public class PayPal {
	private static PayPal instance;
	private static boolean paid = false;
	static PayPalResultDelegate delegate;

	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		return instance;
	}

	public static void setPaidForTest(boolean paidForTest) {
		paid = paidForTest;
	}

	static boolean isPaid() {
		return paid;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean shippingEnabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/**
	 * The intent of the stand-in's checkout screen, which tells the delegate and answers.
	 */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate resultDelegate) {
		delegate = resultDelegate;
		return new Intent(context, PayPalActivity.class);
	}
}
