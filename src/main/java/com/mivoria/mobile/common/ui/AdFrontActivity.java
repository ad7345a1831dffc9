package com.mivoria.mobile.common.ui;

/**
 * Base of the screens that would carry an ad. The ad network is not part of this build, so it
 * adds nothing to CommonActionBarActivity.
 */
public class AdFrontActivity extends CommonActionBarActivity {
}
