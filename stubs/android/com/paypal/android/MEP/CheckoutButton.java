package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for the PayPal MEP checkout button: a plain button.
 */
public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("Pay now");
	}

	public void updateButton() {
	}
}
