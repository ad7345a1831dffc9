/*
 * Shows one content hub pearl named by the id query parameter of the opening link. Creating the
 * activity sends a listen increment through AudioUpdatePearlTask, and the like and dislike buttons
 * send their own increments the same way. The tags button passes the same id as the "id" extra to
 * the tag screen.
 */
package com.mivoria.mobile.audio.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.content.async.AudioRemoteHub;
import com.mivoria.mobile.audio.content.async.AudioUpdatePearlTask;
import com.mivoria.mobile.common.ui.AdFrontActivity;

/**
 * One pearl of the content hub, by its link (http://www.contenthub.example/pearl?id=...).
 * Opening it counts a listen; the buttons rate it or show its tags.
 */
public class AudioPearlActivity extends AdFrontActivity implements View.OnClickListener {
	private String idPearl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_pearl);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The opening intent must carry a data link; a link without id gives a null idPearl.
		idPearl = getIntent().getData().getQueryParameter("id");
		findViewById(R.id.buttonLike).setOnClickListener(this);
		findViewById(R.id.buttonDislike).setOnClickListener(this);
		findViewById(R.id.buttonTags).setOnClickListener(this);

		// This runs on every creation of the activity, including a recreation, and each run sends
		// one listen increment.
		new AudioUpdatePearlTask(this).execute(idPearl, AudioRemoteHub.ACTION_INC_LISTENS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLike:
			// Each tap starts a new task, so repeated taps send repeated increments.
			new AudioUpdatePearlTask(this).execute(idPearl, AudioRemoteHub.ACTION_INC_LIKES);
			break;
		case R.id.buttonDislike:
			new AudioUpdatePearlTask(this).execute(idPearl, AudioRemoteHub.ACTION_INC_DISLIKES);
			break;
		case R.id.buttonTags:
			startActivity(new Intent(this, AudioPearlTagActivity.class).putExtra("id", idPearl));
			break;
		}
	}
}
