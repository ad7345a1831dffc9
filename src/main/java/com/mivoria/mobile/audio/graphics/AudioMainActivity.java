package com.mivoria.mobile.audio.graphics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;
import com.mivoria.mobile.platform.get.GManager;
import com.mivoria.mobile.platform.get.GSettingActivity;
import com.mivoria.mobile.service.AudioServiceProcessActivity;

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
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, screen));
		return true;
	}
}
