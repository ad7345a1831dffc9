package com.mivoria.mobile.common;

/**
 * A row of a list view model: either a section header or an object row.
 */
public interface LVModelItem {
	public boolean isSection();
}
