/*
 * Shows one day's audio events as a swipeable pager of 31 day pages. The start day comes from the
 * intent's "date" extra, which is parsed with AudioUtils.dateFormat, passed through
 * AudioUtils.clearFields and kept as dayInMilli. The pager opens on the middle page. Each page is
 * an AudioDayViewFragment whose "date" argument is that day moved by the page's distance from the
 * middle. If the extra is missing or cannot be parsed, the caught exception leaves the day at the
 * current time.
 */
package com.mivoria.mobile.audio.graphics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

import java.util.Calendar;

public class AudioDayViewActionBarActivity extends CommonActionBarActivity {

	private ViewPager mViewPager;
	private AudioDayViewPagerAdapter mPagerAdapter;
	/**
	 * Set once in onCreate before the adapter exists; every page date in getItem is computed from
	 * it.
	 */
	private long dayInMilli;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_day_view_pager);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// create the calendar object and clear time fields
		Calendar day = Calendar.getInstance();
		if (this.getIntent() != null) {
			String date = getIntent().getStringExtra("date");
			try {
				// A null extra makes parse throw as well, and the catch below handles it, so the
				// day keeps the current time.
				day.setTime(AudioUtils.dateFormat.parse(date));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AudioUtils.clearFields(day);
		dayInMilli = day.getTimeInMillis();

		// setup
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new AudioDayViewPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// Opens the middle page, so the user can swipe up to 15 days back or forward.
		mViewPager.setCurrentItem(15);

	}

	public void refresh() {
		// Lets other code ask the pager to reload its pages.
		mPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public class AudioDayViewPagerAdapter extends FragmentStatePagerAdapter {

		public AudioDayViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new AudioDayViewFragment();
			Bundle args = new Bundle();
			// page 15 is the selected day, other pages are days before and after it; calendar days,
			// as a day of a clock change is not 24 hours long
			Calendar current = Calendar.getInstance();
			current.setTimeInMillis(dayInMilli);
			// The offset is the page index minus 15: page 0 gives 15 days earlier, page 15 the
			// chosen day, page 30 fifteen days later.
			current.add(Calendar.DAY_OF_MONTH, i - 15);
			args.putString("date", AudioUtils.dateFormat.format(current.getTime()));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// 31 pages, indices 0 to 30, put page 15 in the centre.
			return 31;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles show the page index, not the date.
			return "day " + position;
		}
	}

}
