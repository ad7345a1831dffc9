package com.mivoria.mobile.common;

/**
 * A list row wrapping any object; adapters cast getObject() back to the type they expect.
 */
public class LVModelObjectItem implements LVModelItem {
	private Object object;

	public LVModelObjectItem(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
