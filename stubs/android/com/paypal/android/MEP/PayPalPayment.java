package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for the PayPal MEP payment: holds what the service screen sets.
 */
public class PayPalPayment {
	private String currencyType;
	private String recipient;
	private BigDecimal subtotal;
	private int paymentType;
	private PayPalInvoiceData invoiceData;
	private String merchantName;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		this.invoiceData = invoiceData;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
}
