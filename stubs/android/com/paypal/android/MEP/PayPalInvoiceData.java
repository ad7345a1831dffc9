package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Stand-in for the PayPal MEP invoice data: tax, shipping and items.
 */
public class PayPalInvoiceData {
	private BigDecimal tax;
	private BigDecimal shipping;
	private ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public void setShipping(BigDecimal shipping) {
		this.shipping = shipping;
	}

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}
}
