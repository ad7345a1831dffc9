/*
 * Serves as the launcher. A pager shows the recordings fragment on page 0 and the event queue
 * fragment on page 1. Most menu items open another activity; the pearl listing item starts reading
 * pearls through GManager, and the service requests item shows a dialog of the stored requests,
 * whose entries open the service screen for the chosen request.
 */
package com.mivoria.mobile.audio.graphics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;
import com.mivoria.mobile.platform.get.GManager;
import com.mivoria.mobile.platform.get.GSettingActivity;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: the recordings and the event queue in a pager; the menu opens the other screens.
 */
public class AudioMainActivity extends CommonActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				// FragmentPagerAdapter calls getItem only when it holds no fragment for a
				// position, so these fragments are created only then.
				return i == 0 ? new AudioFSFragment() : new AudioEventQueueFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case that breaks sets screen before the shared startActivity below; the cases that
		// return handle the item themselves.
		Class<?> screen;
		switch (item.getItemId()) {
		case R.id.action_calendar:
			screen = AudioEventScheduleCalendarActivity.class;
			break;
		case R.id.action_queue:
			screen = AudioEventQueueActivity.class;
			break;
		case R.id.action_apps:
			screen = AudioInstalledAppsActivity.class;
			break;
		case R.id.action_listings:
			// the first pearl opens once the pearls are read
			GManager.getInstance().readPearls(this);
			return true;
		case R.id.action_listings_settings:
			screen = GSettingActivity.class;
			break;
		case R.id.action_service:
			screen = AudioServiceProcessActivity.class;
			break;
		case R.id.action_service_requests:
			showServiceRequests();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, screen));
		return true;
	}

	/**
	 * Lists the stored service requests with their step; a tap opens one.
	 */
	private void showServiceRequests() {
		final ArrayList<ServiceProcess> list = CinixApplication.getInstance().getServiceProcesses();
		// An empty list shows a toast instead of an empty dialog.
		if (list.isEmpty()) {
			Toast.makeText(this, R.string.no_service_requests, Toast.LENGTH_SHORT).show();
			return;
		}
		// the step each state is at; a denied request stopped at the quote
		int[] steps = { 0, 0, 1, 1, 2, 3, 4, 4 };
		String[] groups = getResources().getStringArray(R.array.service_groups);
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			ServiceProcess p = list.get(i);
			// Negative states show groups[1]. A request from ".../talk.wav" in state 2 reads
			// "talk.wav: " followed by groups[1].
			items[i] = new File(p.getFromPath()).getName() + ": " + groups[p.getState() < 0 ? 1 : steps[p.getState()]];
		}
		new AlertDialog.Builder(this).setTitle(R.string.service_requests)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dialog items follow the order of list, so which indexes the same request
						// whose text was tapped, and its id goes to the service screen as the "id"
						// extra.
						startActivity(new Intent(AudioMainActivity.this, AudioServiceProcessActivity.class).putExtra(
								"id", list.get(which).getId()));
					}
				}).show();
	}
}
