package com.mivoria.mobile.common.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that would carry an ad. The ad network is not part of this build, so it
 * adds nothing to Fragment.
 */
public class AdFrontFragment extends Fragment {
}
