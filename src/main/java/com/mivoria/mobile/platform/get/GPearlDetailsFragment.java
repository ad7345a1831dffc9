/*
 * Builds one detail page for the pearl whose position in GManager's list arrives as the
 * "index_pearl" argument. It fills the title, the category and place, the details and the views
 * count, then adds a row of square photo views, one per remote photo. Each photo view starts
 * GShowPearlPhotosActivity with the same pearl index and its own photo index.
 */
package com.mivoria.mobile.platform.get;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cinix.mobile.record.R;

/**
 * One page of GShowPearlDetailsActivity: the pearl's details, views count and photos; a tapped
 * photo opens GShowPearlPhotosActivity on it.
 */
public class GPearlDetailsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.p_get_frag_pearl_details, container, false);
		GPearl pearl = getPearl();

		((TextView) view.findViewById(R.id.textViewTitle)).setText(pearl.title);
		((TextView) view.findViewById(R.id.textViewInfo)).setText(pearl.categoryName + ", "
				+ pearl.city + ", " + pearl.country);
		((TextView) view.findViewById(R.id.textViewDetails)).setText(pearl.details);
		((TextView) view.findViewById(R.id.textViewViews)).setText(getString(R.string.num_views,
				pearl.getNumViews()));

		LinearLayout layoutPhotos = (LinearLayout) view.findViewById(R.id.layoutPhotos);
		// 96 dp converted to pixels; at density 2.0 each photo view is 192 by 192 pixels.
		int size = (int) (96 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pearl.getNumRemotePhotos(); i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(GManager.getInstance().getPhoto(pearl, i));

			// The anonymous listener can capture only a final variable, and i keeps changing, so
			// each view gets its own copy.
			final int indexPhoto = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GShowPearlPhotosActivity.class);
					intent.putExtra("index_pearl", getArguments().getInt("index_pearl"));
					intent.putExtra("index_photo", indexPhoto);
					startActivity(intent);
				}
			});
			layoutPhotos.addView(imageView, new LinearLayout.LayoutParams(size, size));
		}
		return view;
	}

	public GPearl getPearl() {
		// Needs the "index_pearl" argument; a bundle without that key makes getInt return 0, the
		// first pearl.
		return GManager.getInstance().getPearlByIndex(getArguments().getInt("index_pearl"));
	}
}
