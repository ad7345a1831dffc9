/*
 * Pages through the pearls held by GManager, one GPearlDetailsFragment per pearl index, starting
 * at the index given in the intent. The pearl field follows the page in view: the adapter's
 * setPrimaryItem updates it, and the follow, call and email menu entries are rebuilt for it. While
 * resumed the activity registers with GManager, so refresh can redraw the pages from other
 * threads. Opening the screen starts GIncPearlViewTask for the starting pearl and raises its
 * in-memory view count.
 */
package com.mivoria.mobile.platform.get;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;
import com.mivoria.mobile.platform.get.async.GIncPearlViewTask;

public class GShowPearlDetailsActivity extends CommonActionBarActivity {

	private GPearlDetailsPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;

	private GManager manager;

	private GPearl pearl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_get_act_show_pearl_details);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		manager = GManager.getInstance();

		// A missing extra opens the first pearl; the same index picks both the pearl and the
		// starting page, because pages are numbered by pearl index.
		int indexPearl = 0;
		if (getIntent() != null) {
			indexPearl = getIntent().getIntExtra("index_pearl", 0);
		}

		pearl = manager.getPearlByIndex(indexPearl);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new GPearlDetailsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);

		mViewPager.setCurrentItem(indexPearl);

		// Only the starting pearl is passed to the task; paging to other pearls only changes the
		// current pearl.
		GIncPearlViewTask task = new GIncPearlViewTask();
		task.execute(pearl);

		pearl.setNumViews(pearl.getNumViews() + 1);

	}

	public void setCurrentPearl(GPearl pearl) {
		this.pearl = pearl;
		// Rebuilding the menu re-runs onPrepareOptionsMenu, so follow state and call and email
		// visibility match the page in view.
		supportInvalidateOptionsMenu();
	}

	public void refresh(int idPearl) {
		// An idPearl of -1 refreshes whatever pearl is shown, any other id only the matching one;
		// notifyDataSetChanged is posted to the UI thread, so callers may be on any thread.
		if (idPearl == -1 || pearl.getId() == idPearl) {
			Log.d("cinix", "refresh pearl details: " + pearl.getId());
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPagerAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is registered only between onResume and onPause, so GManager can reach it
		// only while it is in the foreground.
		manager.setShowPearlDetailsActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		manager.setShowPearlDetailsActivity(null);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem miFollow = menu.findItem(R.id.action_follow);
		if (manager.isFollowed(pearl.getId())) {
			miFollow.setIcon(R.drawable.action_collapse);
			miFollow.setTitle(R.string.un_follow);
		} else {
			miFollow.setIcon(R.drawable.action_extend);
			miFollow.setTitle(R.string.follow);
		}

		MenuItem miCall = menu.findItem(R.id.action_call);
		miCall.setVisible(manager.isPhoneAvailable(pearl.getId()));

		MenuItem miEmail = menu.findItem(R.id.action_email);
		miEmail.setVisible(manager.isEmailAvailable(pearl.getId()));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.p_get_show_pearl_details_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_call: {

				String phone = pearl.getContactPhone();

				// An empty phone does nothing; otherwise the trimmed number opens the dialer
				// without placing the call.
				if (!phone.equalsIgnoreCase("")) {
					String uri = "tel:" + phone.trim();
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}

			}
				break;
			case R.id.action_email: {

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

				String email = pearl.getContactEmail();

				if (!email.equalsIgnoreCase("")) {
					String uriText =
							"mailto:" + email + "?subject="
									+ getResources().getString(R.string.app_name) + "&body=";

					// Spaces, such as those in the app name used as subject, become %20 so the
					// mailto URI parses; no other character is encoded.
					uriText = uriText.replace(" ", "%20");

					Uri uri = Uri.parse(uriText);

					emailIntent.setData(uri);

					startActivity(Intent
							.createChooser(emailIntent, getResources().getString(R.string.send_email)));
				}

			}
				break;
			case R.id.action_follow:
				if (manager.isFollowed(pearl.getId())) {
					manager.unfollowPearl(pearl.getId());
					Toast.makeText(this, R.string.msg_un_follow, Toast.LENGTH_SHORT).show();
				} else {
					manager.followPearl(pearl.getId());
					Toast.makeText(this, R.string.msg_follow, Toast.LENGTH_SHORT).show();
				}
				// The menu is rebuilt so the icon and title switch between follow and unfollow.
				supportInvalidateOptionsMenu();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	public class GPearlDetailsPagerAdapter extends FragmentStatePagerAdapter {

		public GPearlDetailsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {

			GPearlDetailsFragment fragment = new GPearlDetailsFragment();
			Bundle args = new Bundle();
			args.putInt("index_pearl", i);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			// The page count is read from GManager each time, so it follows changes to the loaded
			// pearl list.
			return manager.getNumPearls();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "photo " + position;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marking every page as gone makes notifyDataSetChanged recreate all fragments, which
			// is how refresh redraws them.
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);

			// Called for the page in view, so that fragment's pearl becomes the current pearl; a
			// fragment without a pearl leaves it unchanged.
			GPearlDetailsFragment fragment = (GPearlDetailsFragment) object;

			GPearl pearl = fragment.getPearl();
			if (pearl != null) {
				setCurrentPearl(pearl);
			}

		}
	}
}
