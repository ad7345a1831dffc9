/*
 * Shows and edits the stored settings that GReadPearlsConditionGroup.initLocationConditions reads,
 * plus a display-language choice. Each widget is filled from the data source in onCreate, and its
 * listener writes every change back at once, so there is no separate save step. Indexes are stored
 * as decimal text and checkbox flags as "1" or "0". The country spinner and checkbox need
 * CountryCodeManager data; without it the activity shows a message and closes.
 */
package com.mivoria.mobile.platform.get;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.common.ui.CommonActionBarActivity;
import com.mivoria.mobile.service.CountryCodeManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GSettingActivity extends CommonActionBarActivity {

	/**
	 * In the same order as the three display-language items built in onCreate, so spinner position
	 * i lines up with locales[i].
	 */
	public static Locale[] locales = { Locale.ENGLISH, Locale.GERMAN,
			Locale.CHINESE };

	private Spinner spinnerDisplayLanguages;
	private int indexDisplayLanguage;

	private EditText etCity;

	private CheckBox cbCity;
	private boolean cityChecked;

	private Spinner spinnerCountry;
	private int indexCountry;

	private CheckBox cbCountry;
	private boolean countryChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_get_act_setting);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final CinixDataSource ds = CinixApplication.getInstance().getDataSource();

		final CountryCodeManager ccm = CountryCodeManager.getInstance();

		spinnerDisplayLanguages = (Spinner) findViewById(R.id.spinnerDisplayLanguage);

		// The stored value is the position, so these labels must keep the order of locales.
		String[] itemsDisplayLanguages = new String[3];
		itemsDisplayLanguages[0] = CinixApplication.getInstance().getResources()
				.getString(R.string.lang_en);
		itemsDisplayLanguages[1] = CinixApplication.getInstance().getResources()
				.getString(R.string.lang_de);
		itemsDisplayLanguages[2] = CinixApplication.getInstance().getResources()
				.getString(R.string.lang_zh);

		List<String> listDisplayLanguages = Arrays.asList(itemsDisplayLanguages);
		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this,
				R.layout.audio_service_process_spinner_item, listDisplayLanguages);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerDisplayLanguages.setAdapter(adapterType);

		indexDisplayLanguage = 0;
		Setting setting = ds.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DISPLAY_LANGUAGE);
		if (setting != null) {
			// The stored text is parsed as the spinner position; with no setting the first item is
			// selected.
			indexDisplayLanguage = Integer.valueOf(setting.getValue());
		}
		spinnerDisplayLanguages.setSelection(indexDisplayLanguage);

		spinnerDisplayLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection stores the position as decimal text.
				indexDisplayLanguage = position;

				ds.insertOrUpdateSetting(CinixDataSource.SETTING_KEY_P_GET_DISPLAY_LANGUAGE,
						"" + indexDisplayLanguage);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		etCity = (EditText) findViewById(R.id.editTextCity);

		setting = ds.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_CITY);
		if (setting != null) {

			etCity.setText(setting.getValue());
		}

		cbCity = (CheckBox) findViewById(R.id.checkBoxCity);

		// The city filter is off unless the stored flag is exactly "1" (ignoring case), the same
		// test initLocationConditions uses.
		cityChecked = false;
		setting = ds.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED);
		if (setting != null) {
			if (setting.getValue().equalsIgnoreCase("1")) {
				cityChecked = true;
			}
		}
		cbCity.setChecked(cityChecked);
		cbCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking needs a non-blank city: the trimmed text is saved as the default city,
				// and turning the city filter on also checks the country box, whose own listener
				// stores the country flag.
				if (isChecked) {

					String str = etCity.getText().toString().trim();

					if (str.equalsIgnoreCase("")) {
						// no city entered: undo the check and keep the stored flag
						cbCity.setChecked(false);
						Toast.makeText(GSettingActivity.this, R.string.no_city, Toast.LENGTH_SHORT)
								.show();
						// The setChecked(false) above re-enters this listener with isChecked
						// false, which writes "0" for the city flag before this return runs.
						return;
					} else {
						ds.insertOrUpdateSetting(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_CITY,
								str);

						cbCountry.setChecked(true);

					}

				}

				// Reached for an uncheck and for a successful check; on a check the city value is
				// already written before the flag becomes "1".
				ds.insertOrUpdateSetting(
						CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED,
						isChecked ? "1" : "0");

			}
		});

		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);

		// The country spinner, its checkbox and both listeners are set up only when the country
		// list is ready.
		if (ccm.isDataPrepared()) {

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.audio_service_process_spinner_item, ccm.getListNames());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerCountry.setAdapter(adapter);

			// Same default as initLocationConditions: the local country index, replaced by a saved
			// index, with a negative index clamped to 0.
			indexCountry = ccm.getLocalCountryIndex();
			setting = ds.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_COUNTRY);
			if (setting != null) {
				indexCountry = Integer.valueOf(setting.getValue());
			}

			if (indexCountry < 0) {
				indexCountry = 0;
			}
			spinnerCountry.setSelection(indexCountry);

			spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					indexCountry = position;

					ds.insertOrUpdateSetting(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_COUNTRY,
							"" + indexCountry);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			cbCountry = (CheckBox) findViewById(R.id.checkBoxCountry);

			// Unlike the city box, this box defaults to checked and only a stored "0" unchecks it,
			// matching the missing-means-checked rule in initLocationConditions.
			countryChecked = true;
			setting = ds
					.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED);
			if (setting != null) {
				if (setting.getValue().equalsIgnoreCase("0")) {
					countryChecked = false;
				}
			}
			cbCountry.setChecked(countryChecked);
			cbCountry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					ds.insertOrUpdateSetting(
							CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED,
							isChecked ? "1" : "0");

					// When the filter turns on before any country was saved, the current spinner
					// index is stored so a country index sits alongside the flag.
					if (isChecked) {
						Setting settingCountry = ds
								.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_COUNTRY);
						if (settingCountry == null) {
							ds.insertOrUpdateSetting(
									CinixDataSource.SETTING_KEY_P_GET_DEFAULT_COUNTRY, ""
											+ indexCountry);
						}
					}

				}
			});

		}
		else{
			Toast.makeText(GSettingActivity.this, R.string.country_code_not_loaded, Toast.LENGTH_LONG).show();
			
			// finish only schedules closing; onCreate then returns without setting up the country
			// widgets.
			this.finish();
		}
	}

}
