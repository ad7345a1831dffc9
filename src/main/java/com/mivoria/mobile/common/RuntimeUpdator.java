package com.mivoria.mobile.common;

/**
 * Something refreshed periodically by a RuntimeUpdatorTimerTask.
 */
public interface RuntimeUpdator {
	public void refresh();
}
