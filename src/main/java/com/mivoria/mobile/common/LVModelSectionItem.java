package com.mivoria.mobile.common;

/**
 * A section header row carrying only its title; isSection always returns true.
 */
public class LVModelSectionItem implements LVModelItem {
	private String title;

	public LVModelSectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
