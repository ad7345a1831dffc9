/*
 * Keeps app-wide state for the listing screens in a lazily created singleton: the pearl list last
 * set through setListPearls, the categories by id, and the followed pearl IDs. The followed IDs
 * are loaded from the data source when the instance is built, and each follow or unfollow updates
 * both the memory and the database. readPearls builds a query from the location and language
 * settings and hands it to GReadPearlsTask. Photo downloads start in getPhoto and end in setPhoto,
 * which refreshes whichever detail or photo screen has registered itself.
 */
package com.mivoria.mobile.platform.get;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.platform.common.Category;
import com.mivoria.mobile.platform.get.async.GReadPearlPhotoTask;
import com.mivoria.mobile.platform.get.async.GReadPearlsTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the pearls read last, the category tree and the followed pearls (kept in the DB), and
 * tells the open pearl screens when a photo has been downloaded.
 */
public class GManager {
	public static final String URL_LISTINGS = "http://www.contenthub.example/service/app/listings/";

	private static GManager instance;

	private ArrayList<GPearl> listPearls = new ArrayList<GPearl>();
	private Category rootCategory;
	private SparseArray<Category> mapCategories = new SparseArray<Category>();
	private SparseBooleanArray mapFollowedPearlIDs = new SparseBooleanArray();

	private GShowPearlDetailsActivity showPearlDetailsActivity;
	private GShowPearlPhotosActivity showPearlPhotosActivity;

	/**
	 * Synchronized so that concurrent first calls build one instance, which means the followed IDs
	 * are read from the database once.
	 */
	public static synchronized GManager getInstance() {
		if (instance == null) {
			instance = new GManager();
		}
		return instance;
	}

	/**
	 * Reachable only through getInstance; this constructor fills mapFollowedPearlIDs from the data
	 * source.
	 */
	private GManager() {
		CinixApplication.getInstance().getDataSource().readFollowedPearlIDs(mapFollowedPearlIDs);
	}

	/**
	 * Splits a server line of "key=value#" fields.
	 */
	public static HashMap<String, String> parseFields(String line) {
		HashMap<String, String> fields = new HashMap<String, String>();
		// Only the first '=' splits a field, so a value may contain '='; fields without '=' are
		// skipped, and a repeated key keeps its last value. For example, "id=7#title=a=b" gives
		// {id=7, title=a=b}.
		for (String field : line.split("#")) {
			int equalPos = field.indexOf("=");
			if (equalPos >= 0) {
				fields.put(field.substring(0, equalPos), field.substring(equalPos + 1));
			}
		}
		return fields;
	}

	/**
	 * Reads the pearls of the settings' location in the settings' display language (and the
	 * categories, until they are loaded). With an activity given, the first pearl opens from it.
	 */
	public void readPearls(Activity activity) {
		GReadPearlsConditionGroup group = new GReadPearlsConditionGroup();
		group.initLocationConditions();

		// Index 0 is the default when no setting is stored; a stored value is parsed as an index
		// into GSettingActivity.locales.
		int indexLanguage = 0;
		Setting setting = CinixApplication.getInstance().getDataSource()
				.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DISPLAY_LANGUAGE);
		if (setting != null) {
			indexLanguage = Integer.valueOf(setting.getValue());
		}

		// The query is built without its scroll part, and the chosen locale's language code is
		// passed as the second argument.
		new GReadPearlsTask(activity).execute(group.generateConditionStringWithoutScroll(),
				GSettingActivity.locales[indexLanguage].getLanguage());
	}

	public void setListPearls(ArrayList<GPearl> listPearls) {
		this.listPearls = listPearls;
	}

	public int getNumPearls() {
		return listPearls.size();
	}

	public GPearl getPearlByIndex(int index) {
		return listPearls.get(index);
	}

	/**
	 * Linear search over the current list; returns null when the id is not among the pearls read
	 * last.
	 */
	private GPearl getPearlById(int idPearl) {
		for (GPearl pearl : listPearls) {
			if (pearl.getId() == idPearl) {
				return pearl;
			}
		}
		return null;
	}

	/**
	 * Takes the categories by id, the root (id 0) among them.
	 */
	public void setMapCategories(SparseArray<Category> mapCategories) {
		this.mapCategories = mapCategories;
		// The root is looked up under id 0, so getRootCategory returns null if the map has no
		// entry 0.
		this.rootCategory = mapCategories.get(0);
	}

	public Category getRootCategory() {
		return rootCategory;
	}

	public Category getCategory(int id) {
		return mapCategories.get(id);
	}

	public SparseBooleanArray getMapFollowedPearlIDs() {
		return mapFollowedPearlIDs;
	}

	public boolean isFollowed(int idPearl) {
		// SparseBooleanArray.get returns false for ids that were never added or have been deleted.
		return mapFollowedPearlIDs.get(idPearl);
	}

	/**
	 * Memory and database are updated together so the followed set is restored on the next start.
	 */
	public void followPearl(int idPearl) {
		mapFollowedPearlIDs.put(idPearl, true);
		CinixApplication.getInstance().getDataSource().insertFollowedPearlID(idPearl);
	}

	public void unfollowPearl(int idPearl) {
		mapFollowedPearlIDs.delete(idPearl);
		CinixApplication.getInstance().getDataSource().deleteFollowedPearlID(idPearl);
	}

	public boolean isPhoneAvailable(int idPearl) {
		GPearl pearl = getPearlById(idPearl);
		// An empty phone string counts as unavailable, as does an id that is not in the current
		// list.
		return pearl != null && !pearl.getContactPhone().equals("");
	}

	public boolean isEmailAvailable(int idPearl) {
		GPearl pearl = getPearlById(idPearl);
		return pearl != null && !pearl.getContactEmail().equals("");
	}

	/**
	 * The downloaded photo, or null. The first call for a photo starts its download, which ends
	 * in setPhoto.
	 */
	public Bitmap getPhoto(GPearl pearl, int indexPhoto) {
		// A null is stored before the task starts to mark the download as pending. For index 2,
		// the first call puts (2, null), starts the download of listRemotePhotos.get(2) and
		// returns null. Later calls start no second task and return null until setPhoto stores the
		// bitmap.
		if (pearl.photos.indexOfKey(indexPhoto) < 0) {
			pearl.photos.put(indexPhoto, null);
			new GReadPearlPhotoTask(pearl, indexPhoto).execute(URL_LISTINGS + "photos/"
					+ pearl.listRemotePhotos.get(indexPhoto));
		}
		return pearl.photos.get(indexPhoto);
	}

	public void setPhoto(GPearl pearl, int indexPhoto, Bitmap photo) {
		pearl.photos.put(indexPhoto, photo);
		// Screens that have not registered are null and are skipped. The photos screen gets the
		// pearl id and photo index; the details screen gets -1.
		if (showPearlDetailsActivity != null) {
			showPearlDetailsActivity.refresh(-1);
		}
		if (showPearlPhotosActivity != null) {
			showPearlPhotosActivity.refresh(pearl.getId(), indexPhoto);
		}
	}

	/**
	 * Screens register here to receive refreshes from setPhoto, and passing null stops them.
	 */
	public void setShowPearlDetailsActivity(GShowPearlDetailsActivity activity) {
		this.showPearlDetailsActivity = activity;
	}

	public void setShowPearlPhotosActivity(GShowPearlPhotosActivity activity) {
		this.showPearlPhotosActivity = activity;
	}
}
