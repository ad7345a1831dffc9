/*
 * Plain holder for one quote's title, currency, amount and extra text, which
 * ServiceProcess.setQuotes fills pair by pair.
 */
package com.mivoria.mobile.service;

/**
 * One of the prices the server quotes for a service request.
 */
public class ServiceQuote {
	/**
	 * Strings start empty and the amount at 0, so a line missing a key leaves that default in
	 * place.
	 */
	private String title = "";
	private String currency = "";
	private double amount;
	private String info = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
