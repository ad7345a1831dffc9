/*
 * Robolectric tests of the listings part: the GManager singleton that reads pearls from the stub
 * server, the details and photos screens, follow state, the condition strings built for pearl
 * reads, and the settings screen. setUp starts the stub, runs every AsyncTask inline and clears
 * the singleton, so each test builds its manager fresh from the database. Clearing the singleton
 * in the middle of a test is also how follow state is shown to outlive the manager, because the
 * new instance can only learn it from the database. Settings are written through the data source
 * before a screen or condition group is created, so they are read at creation.
 */
package com.mivoria.mobile;

import static com.mivoria.mobile.common.database.CinixDataSource.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.graphics.AudioMainActivity;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.platform.get.*;
import com.mivoria.mobile.service.CountryCodeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ListingsTest {
	private CinixDataSource ds;
	/**
	 * Germany's position in the country list. The settings store the country as this index written
	 * as text.
	 */
	private int germany = CountryCodeManager.getInstance().getListNames().indexOf("Germany");

	@Before
	public void setUp() throws Exception {
		stubserver.StubServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		newManager();
		ds = CinixApplication.getInstance().getDataSource();
	}

	/** Drops the singleton, so the next one starts from the DB. */
	private static void newManager() throws Exception {
		// This works only while GManager keeps its singleton in a static field named instance; if
		// it is renamed, every test fails here.
		Field field = GManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		// The receiver is null because the field is static.
		field.set(null, null);
	}

	private static GManager read() {
		// readPearls(null) runs inline, and idling delivers what it posted back, so the pearls are
		// in the manager when this returns.
		GManager.getInstance().readPearls(null);
		shadowOf(Looper.getMainLooper()).idle();
		return GManager.getInstance();
	}

	private static GShowPearlDetailsActivity details() {
		read();
		// Built without an intent, the details screen shows the first pearl of the list just read.
		return Robolectric.buildActivity(GShowPearlDetailsActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String value(String key) {
		// Only for keys known to be stored. selectSettingByKey returns null for a missing key, so
		// absence is checked with that call directly.
		return ds.selectSettingByKey(key).getValue();
	}

	@Test
	public void pearlsOfTheSettingsCityPageInTheDetailsScreen() {
		// Country Germany and city Berlin with the city switch on make the listings start on the
		// Berlin pearls.
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DEFAULT_COUNTRY, "" + germany);
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DEFAULT_CITY, "Berlin");
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED, "1");
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DISPLAY_LANGUAGE, "1");
		AudioMainActivity main = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		// The menu item starts the details screen. The test takes that intent from the shadow and
		// builds the activity from it.
		shadowOf(main).clickMenuItem(R.id.action_listings);
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(main).getNextStartedActivity();
		GShowPearlDetailsActivity activity = Robolectric.buildActivity(GShowPearlDetailsActivity.class, intent).setup().get();
		// Two pearls match the stored city and country.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Kaffeehaus am Kanal", text(activity, R.id.textViewTitle));
		assertEquals("Cafés, Berlin, Germany", text(activity, R.id.textViewInfo));
		// The second page holds pearl 5 of the manager's list.
		assertEquals(5, GManager.getInstance().getPearlByIndex(1).getId());
	}

	@Test
	public void followTogglesAndIsKept() throws Exception {
		GShowPearlDetailsActivity activity = details();
		// Each click toggles: the first one follows and toasts msg_follow, the next unfollows and
		// toasts msg_un_follow.
		shadowOf(activity).clickMenuItem(R.id.action_follow);
		assertEquals(activity.getString(R.string.msg_follow), ShadowToast.getTextOfLatestToast());
		// The menu title is refreshed only after the main looper runs, which is why the idle comes
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unfollow", shadowOf(activity).getOptionsMenu().findItem(R.id.action_follow).getTitle());
		// A fresh manager still reports pearl 1 as followed, so the follow was stored in the
		// database and not only in memory.
		newManager();
		assertTrue(GManager.getInstance().isFollowed(1));

		shadowOf(activity).clickMenuItem(R.id.action_follow);
		assertEquals(activity.getString(R.string.msg_un_follow), ShadowToast.getTextOfLatestToast());
		newManager();
		assertFalse(GManager.getInstance().isFollowed(1));
	}

	@Test
	public void callAndEmailShowOnlyWithContactData() {
		GShowPearlDetailsActivity activity = details();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The first pearl has both a phone and an email, so both items are visible.
		assertTrue(menu.findItem(R.id.action_call).isVisible());
		assertTrue(menu.findItem(R.id.action_email).isVisible());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// On the third page the menu is rebuilt for a pearl that has a phone but no email.
		shadowOf(Looper.getMainLooper()).idle();
		menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_call).isVisible());
		assertFalse(menu.findItem(R.id.action_email).isVisible());
	}

	@Test
	public void viewsCountUpOnTheServer() {
		// Opening the screen adds one view on the server. The new count is shown at once and is
		// returned again by a fresh read.
		int views = read().getPearlByIndex(0).getNumViews();
		GShowPearlDetailsActivity activity = Robolectric.buildActivity(GShowPearlDetailsActivity.class).setup().get();
		assertEquals("Views: " + (views + 1), text(activity, R.id.textViewViews));
		assertEquals(views + 1, read().getPearlByIndex(0).getNumViews());
	}

	@Test
	public void tappedPhotoOpensThePhotosPage() {
		GShowPearlDetailsActivity activity = details();
		LinearLayout photos = (LinearLayout) activity.findViewById(R.id.layoutPhotos);
		assertEquals(2, photos.getChildCount());
		// The second photo is tapped, and the photos screen must open on index 1.
		photos.getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GShowPearlPhotosActivity.class.getName(), intent.getComponent().getClassName());

		read(); // new pearls, whose photos are not downloaded yet
		GShowPearlPhotosActivity photosActivity = Robolectric.buildActivity(GShowPearlPhotosActivity.class, intent).setup().get();
		// Idling delivers the downloads that ran inline, so every fragment ends up showing a
		// bitmap.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) photosActivity.findViewById(R.id.pager)).getCurrentItem());
		for (Fragment fragment : photosActivity.getSupportFragmentManager().getFragments()) {
			assertNotNull(((BitmapDrawable) ((ImageView) fragment.getView()).getDrawable()).getBitmap());
		}
	}

	@Test
	public void laterListingsThumbnailShowsOnceSwipedTo() {
		read();
		List<Runnable> downloads = new ArrayList<Runnable>();
		// From here on, tasks are only collected, not run, so the test decides when each download
		// completes.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		GShowPearlDetailsActivity activity = Robolectric.buildActivity(GShowPearlDetailsActivity.class).setup().get();
		// the second listing's photo arrives while the first one is shown
		downloads.get(downloads.size() - 1).run();
		// This delivers the second listing's photo while the first page is still current.
		shadowOf(Looper.getMainLooper()).idle();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// After the swipe, the second page's fragment must show the bitmap that arrived while it
		// was off screen.
		shadowOf(Looper.getMainLooper()).idle();
		int shown = 0;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			LinearLayout photos = (LinearLayout) fragment.getView().findViewById(R.id.layoutPhotos);
			// Only pearl 2's fragment is checked, and the final count proves exactly one such
			// fragment exists.
			if (((GPearlDetailsFragment) fragment).getPearl().getId() == 2) {
				assertNotNull(((BitmapDrawable) ((ImageView) photos.getChildAt(0)).getDrawable()).getBitmap());
				shown++;
			}
		}
		assertEquals(1, shown);
	}

	@Test
	public void conditionJoinsDrawerAndSearchParts() {
		GReadPearlsConditionGroup group = new GReadPearlsConditionGroup();
		// An empty group yields an empty string, not empty parentheses.
		assertEquals("", group.generateConditionStringWithoutScroll());
		GReadPearlsCondition drawer = new GReadPearlsCondition(4);
		drawer.setTypePearl(2);
		group.setDrawerCondition(drawer);
		group.getSearchCondition().setSearchText("Joe's");
		// Each part is wrapped in parentheses and the parts are joined with and. The search text
		// is matched with LIKE on both sides, and the apostrophe in Joe's is doubled as an SQL
		// literal needs.
		assertEquals("(type=2) and (title LIKE '%Joe''s%')", group.generateConditionStringWithoutScroll());
	}

	@Test
	public void categoryConditionOnceTheCategoriesAreRead() {
		GReadPearlsConditionGroup group = new GReadPearlsConditionGroup();
		GReadPearlsCondition drawer = new GReadPearlsCondition(5);
		drawer.setIdCategory(1);
		group.setDrawerCondition(drawer);
		// Before the categories are read, a category condition adds nothing.
		assertEquals("", group.generateConditionStringWithoutScroll());
		read();
		// After the read, category 1 becomes an or over categories 2 and 3.
		assertEquals("(category='2' or category='3')", group.generateConditionStringWithoutScroll());
	}

	@Test
	public void followedConditionFromTheKeptIds() throws Exception {
		GReadPearlsConditionGroup group = new GReadPearlsConditionGroup();
		group.setDrawerCondition(new GReadPearlsCondition(7));
		assertEquals("", group.generateConditionStringWithoutScroll());
		// Pearls 8, 3 and 5 are followed and 5 is dropped again. The new manager lists what
		// remains in ascending order, not in follow order.
		for (int id : new int[] { 8, 3, 5 }) {
			GManager.getInstance().followPearl(id);
		}
		GManager.getInstance().unfollowPearl(5);
		newManager();
		assertEquals("(id=3 or id=8)", group.generateConditionStringWithoutScroll());
	}

	@Test
	public void locationConditionsFollowTheSettings() {
		GReadPearlsConditionGroup group = new GReadPearlsConditionGroup();
		group.initLocationConditions();
		// With no stored country, the country comes from the device locale, which here gives
		// United States.
		assertEquals("(country='United States')", group.generateConditionStringWithoutScroll());

		// a device that names no country gets the settings' first entry
		Locale locale = Locale.getDefault();
		// The previous default is restored in finally so that later tests keep their locale.
		Locale.setDefault(Locale.ENGLISH);
		try {
			group = new GReadPearlsConditionGroup();
			group.initLocationConditions();
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("(country='Afghanistan')", group.generateConditionStringWithoutScroll());

		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DEFAULT_COUNTRY, "" + germany);
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DEFAULT_CITY, "O'Fallon");
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED, "1");
		group = new GReadPearlsConditionGroup();
		group.initLocationConditions();
		// The apostrophe in the city name is doubled in the SQL literal.
		assertEquals("(country='Germany') and (city='O''Fallon')", group.generateConditionStringWithoutScroll());

		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED, "0");
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED, "0");
		group = new GReadPearlsConditionGroup();
		group.initLocationConditions();
		// With both switches off, no location condition is added.
		assertEquals("", group.generateConditionStringWithoutScroll());
	}

	@Test
	public void settingsCityNeedsTextAndChecksTheCountry() {
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_DEFAULT_COUNTRY, "" + germany);
		// The country switch starts off while a country is stored, so the test can see the city
		// switch turn it on.
		ds.insertOrUpdateSetting(SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED, "0");
		GSettingActivity activity = Robolectric.buildActivity(GSettingActivity.class).setup().get();
		CheckBox city = (CheckBox) activity.findViewById(R.id.checkBoxCity);
		CheckBox country = (CheckBox) activity.findViewById(R.id.checkBoxCountry);
		assertEquals(germany, ((Spinner) activity.findViewById(R.id.spinnerCountry)).getSelectedItemPosition());
		assertFalse(country.isChecked());

		city.setChecked(true);
		// Checking the city box with an empty text field is undone, toasts no_city and stores
		// nothing.
		assertFalse(city.isChecked());
		assertEquals(activity.getString(R.string.no_city), ShadowToast.getTextOfLatestToast());
		assertNull(ds.selectSettingByKey(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED));

		((EditText) activity.findViewById(R.id.editTextCity)).setText(" Berlin ");
		// Once there is text, the city is stored trimmed, and the country switch and the country
		// are saved with it.
		city.setChecked(true);
		assertEquals("Berlin", value(SETTING_KEY_P_GET_DEFAULT_CITY));
		assertEquals("1", value(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED));
		assertTrue(country.isChecked());
		assertEquals("1", value(SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED));
		assertEquals("" + germany, value(SETTING_KEY_P_GET_DEFAULT_COUNTRY));

		city.setChecked(false);
		// Unchecking clears only the flag; the city text stays stored.
		assertEquals("0", value(SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED));
		assertEquals("Berlin", value(SETTING_KEY_P_GET_DEFAULT_CITY));
	}
}
