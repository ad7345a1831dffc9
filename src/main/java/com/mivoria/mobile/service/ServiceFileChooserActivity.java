/*
 * Hosts an AudioFSFragment in choose-file mode as the whole content, with an up button in the
 * action bar.
 */
package com.mivoria.mobile.service;

import android.os.Bundle;

import com.mivoria.mobile.audio.graphics.AudioFSFragment;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

/**
 * Lets the user choose a recording; the path is returned as the "file_name" extra.
 */
public class ServiceFileChooserActivity extends CommonActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the fragment itself, so adding another
		// here would stack a second one.
		if (savedInstanceState == null) {
			AudioFSFragment fragment = new AudioFSFragment();
			Bundle args = new Bundle();
			args.putBoolean(AudioFSFragment.ARG_BOOLEAN_CHOOSE_FILE, true);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
