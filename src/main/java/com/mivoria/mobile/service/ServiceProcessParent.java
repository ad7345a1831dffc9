package com.mivoria.mobile.service;

/**
 * A group of the service screen: 0 request, 1 quote, 2 advance payment, 3 delivery, 4 final payment.
 */
public class ServiceProcessParent {
	private int index;

	public ServiceProcessParent(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
