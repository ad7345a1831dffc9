package com.mivoria.mobile.platform.get;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cinix.mobile.record.R;

/**
 * One page of GShowPearlPhotosActivity: one photo of the pearl, shown once it is downloaded.
 */
public class GPearlPhotosFragment extends Fragment {
	private ImageView imageViewPhoto;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageViewPhoto = (ImageView) inflater.inflate(R.layout.p_get_frag_pearl_photo, container, false);
		refresh();
		return imageViewPhoto;
	}

	public int getIndexPhoto() {
		return getArguments().getInt("index_photo");
	}

	/**
	 * Shows the downloaded photo; a page whose view is not created yet shows it when it is.
	 */
	public void refresh() {
		if (imageViewPhoto != null) {
			GManager manager = GManager.getInstance();
			GPearl pearl = manager.getPearlByIndex(getArguments().getInt("index_pearl"));
			imageViewPhoto.setImageBitmap(manager.getPhoto(pearl, getIndexPhoto()));
		}
	}
}
