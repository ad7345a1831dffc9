package com.mivoria.mobile.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries of the JDK's locale data, sorted by their English names. The listings store and
 * filter a country by its index in this list and by its name.
 */
public class CountryCodeManager {
	private static CountryCodeManager instance;

	private String[] codes;
	private ArrayList<String> listNames = new ArrayList<String>();

	public static synchronized CountryCodeManager getInstance() {
		if (instance == null) {
			instance = new CountryCodeManager();
		}
		return instance;
	}

	private CountryCodeManager() {
		codes = Locale.getISOCountries();
		Arrays.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return name(a).compareTo(name(b));
			}
		});
		for (String code : codes) {
			listNames.add(name(code));
		}
	}

	private static String name(String code) {
		return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
	}

	public boolean isDataPrepared() {
		return listNames.size() > 0;
	}

	/**
	 * @return the index of the device's country, -1 when the device names none
	 */
	public int getLocalCountryIndex() {
		return Arrays.asList(codes).indexOf(Locale.getDefault().getCountry());
	}

	public String getLocalCountryName(int index) {
		return listNames.get(index);
	}

	public ArrayList<String> getListNames() {
		return listNames;
	}
}
