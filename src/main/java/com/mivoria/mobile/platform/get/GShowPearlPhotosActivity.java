/*
 * Pages through the remote photos of one pearl, chosen by the index_pearl extra, starting at the
 * index_photo page. Each page is a GPearlPhotosFragment recorded in mapFragments by photo
 * position, so refresh can reach created fragments and redraw one photo or all of them. The
 * activity registers with GManager in onCreate and unregisters in onDestroy.
 */
package com.mivoria.mobile.platform.get;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;

public class GShowPearlPhotosActivity extends CommonActionBarActivity {

	private GPearlPhotosPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;

	private GManager manager;

	private GPearl pearl;
	private int indexPearl;

	/**
	 * Maps photo position to the fragment getItem made for it; a position created again replaces
	 * its entry.
	 */
	private SparseArray<GPearlPhotosFragment> mapFragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_get_act_show_pearl_photos);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapFragments = new SparseArray<GPearlPhotosFragment>();

		manager = GManager.getInstance();
		manager.setShowPearlPhotosActivity(this);

		int indexPhoto = 0;

		if (getIntent() != null) {
			this.indexPearl = getIntent().getIntExtra("index_pearl", -1);

			if (indexPearl < 0) {
				this.finish();
			}

			pearl = manager.getPearlByIndex(this.indexPearl);

			indexPhoto = getIntent().getIntExtra("index_photo", 0);

		}

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mPagerAdapter = new GPearlPhotosPagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(mPagerAdapter);

		mViewPager.setCurrentItem(indexPhoto);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.setShowPearlPhotosActivity(null);
	}

	public void refresh(int idPearl, int indexPhoto) {
		// An idPearl of -1 matches any pearl and an indexPhoto of -1 any photo; e.g. refresh(-1,
		// 2) redraws only the fragment showing photo 2.
		if (idPearl == -1 || pearl.getId() == idPearl) {
			Log.d("cinix", "refresh pearl photos act: " + pearl.getId());

			for (int i = 0; i < mapFragments.size(); i++) {
				int key = mapFragments.keyAt(i);
				// get the object by the key.

				GPearlPhotosFragment frag = mapFragments.get(key);

				if (frag != null) {
					if (frag.getIndexPhoto() == indexPhoto || indexPhoto == -1) {
						frag.refresh();
					}
				}

			}

		}
	}

	public class GPearlPhotosPagerAdapter extends FragmentStatePagerAdapter {

		public GPearlPhotosPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {

			GPearlPhotosFragment fragment = new GPearlPhotosFragment();
			Bundle args = new Bundle();
			args.putInt("index_pearl", indexPearl);
			args.putInt("index_photo", i);
			fragment.setArguments(args);
			// Recorded so refresh can find this fragment by its photo position.
			mapFragments.put(i, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// One page per remote photo of the chosen pearl.
			return pearl.getNumRemotePhotos();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "pearl " + position;
		}

	}
}
