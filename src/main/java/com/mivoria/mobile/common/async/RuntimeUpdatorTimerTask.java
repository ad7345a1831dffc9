/*
 * Adapts a RuntimeUpdator to java.util.Timer: each run calls refresh on the timer's thread, not
 * the UI thread.
 */
package com.mivoria.mobile.common.async;

import com.mivoria.mobile.common.RuntimeUpdator;

import java.util.TimerTask;

public class RuntimeUpdatorTimerTask extends TimerTask {
	private RuntimeUpdator updator;

	public RuntimeUpdatorTimerTask(RuntimeUpdator updator) {
		this.updator = updator;
	}

	@Override
	public void run() {
		updator.refresh();
	}
}
