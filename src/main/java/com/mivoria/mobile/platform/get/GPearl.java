package com.mivoria.mobile.platform.get;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A listing as the server sends it: one line of "key=value#" fields. Its photos are downloaded
 * one by one (see GManager.getPhoto).
 */
public class GPearl {
	private int id;
	private int numViews;
	private String contactPhone;
	private String contactEmail;
	String title;
	String details;
	String categoryName;
	String country;
	String city;
	ArrayList<String> listRemotePhotos = new ArrayList<String>();

	/**
	 * Downloaded photos by index; a key with a null value is a download under way.
	 */
	SparseArray<Bitmap> photos = new SparseArray<Bitmap>();

	public GPearl(HashMap<String, String> fields) {
		id = Integer.valueOf(fields.get("id"));
		numViews = Integer.valueOf(fields.get("views"));
		contactPhone = fields.get("phone");
		contactEmail = fields.get("email");
		title = fields.get("title");
		details = fields.get("details");
		categoryName = fields.get("category_name");
		country = fields.get("country");
		city = fields.get("city");
		if (!fields.get("photos").equals("")) {
			listRemotePhotos.addAll(Arrays.asList(fields.get("photos").split(",")));
		}
	}

	public int getId() {
		return id;
	}

	public int getNumViews() {
		return numViews;
	}

	public void setNumViews(int numViews) {
		this.numViews = numViews;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public int getNumRemotePhotos() {
		return listRemotePhotos.size();
	}
}
