package com.mivoria.mobile.audio.graphics;

import com.mivoria.mobile.common.ui.CommonActionBarActivity;

/**
 * Named by the recordings list's map button, which nothing binds.
 */
public class AudioMapActivity extends CommonActionBarActivity {
}
