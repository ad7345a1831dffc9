package com.mivoria.mobile.platform.get;

/**
 * One part of the pearls' condition. Its type says which fields count: 4 typePearl, 5
 * idCategory, 7 the followed pearls, 8 country, 9 city; the search condition uses searchText.
 */
public class GReadPearlsCondition {
	private int type;
	private int typePearl;
	private int idCategory;
	private String searchText = "";
	private String country;
	private String city;

	public GReadPearlsCondition() {
	}

	public GReadPearlsCondition(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTypePearl() {
		return typePearl;
	}

	public void setTypePearl(int typePearl) {
		this.typePearl = typePearl;
	}

	public int getIdCategory() {
		return idCategory;
	}

	public void setIdCategory(int idCategory) {
		this.idCategory = idCategory;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
