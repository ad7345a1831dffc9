package com.mivoria.mobile.common.billing;

/**
 * Stand-in for the app store's billing, which is not part of this build: nothing is bought
 * here, so the paid features answer unpaid. Only a test's own call sets them paid.
 */
public class BillingManager {
	private static boolean wavePostprocEnabled = false;

	public static boolean isWavePostprocEnabled() {
		return wavePostprocEnabled;
	}

	public static void setWavePostprocEnabled(boolean enabled) {
		wavePostprocEnabled = enabled;
	}
}
