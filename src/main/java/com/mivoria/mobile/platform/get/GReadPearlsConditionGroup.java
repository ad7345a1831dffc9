/*
 * Holds the GReadPearlsCondition objects that filter the pearl list and turns them into one
 * condition string. generateConditionStringWithoutScroll reads the drawer condition, the search
 * text and the optional country and city conditions, writes each as a bracketed SQL-style clause
 * and joins the non-empty ones with "and". The country and city conditions stay null until
 * initLocationConditions reads the stored settings, so location filters appear only after that
 * call. The scroll condition is kept and exposed here but never enters the generated string.
 */
package com.mivoria.mobile.platform.get;

import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.common.database.Setting;
import com.mivoria.mobile.platform.common.Category;
import com.mivoria.mobile.service.CountryCodeManager;

import java.util.ArrayList;

/**
 * This stands for drawer condition, search text in search bar, and additional filters.
 */
public class GReadPearlsConditionGroup
{

	/**
	 * Both location conditions stay null unless initLocationConditions finds their setting
	 * enabled, and while null they add nothing to the generated string.
	 */
	private GReadPearlsCondition locationCountryCondition;
	private GReadPearlsCondition locationCityCondition;
	
	private GReadPearlsCondition scrollCondition = new GReadPearlsCondition(0);
	private GReadPearlsCondition drawerCondition = new GReadPearlsCondition(3);
	private GReadPearlsCondition searchCondition = new GReadPearlsCondition();
	
	
	/**
	 * Drawer and location conditions are left as they are; the empty search text makes the search
	 * clause drop out of the generated string.
	 */
	public void resetScrollAndSearchConditions(){
		
		this.scrollCondition.setType(0);
		this.searchCondition.setSearchText("");
		
		
	}
	
	
    /**
     * Generate condition string from different condition groups without scroll condition.
     * @return condition string without scroll condition
     */
    public String generateConditionStringWithoutScroll()
    {

    	GManager manager = GManager.getInstance();
    	
    	ArrayList<String> listConditionString = new ArrayList<String>();
		
		String conditionDrawer = "";
		
		// Only drawer types 7, 4 and 5 build a clause; any other type leaves conditionDrawer
		// empty, so no drawer filter is applied.
		switch(this.drawerCondition.getType()){

		// followed pearls
		case 7:
			
			// With no followed pearls the clause stays empty and no follow filter is added.
			// Example: keys 3 and 8 give (id=3 or id=8).
			if(manager.getMapFollowedPearlIDs().size()>0){
				
				conditionDrawer ="(";
				for(int i=0; i<manager.getMapFollowedPearlIDs().size(); i++)
				{
					conditionDrawer +="id=";
					conditionDrawer += manager.getMapFollowedPearlIDs().keyAt(i);
					
					if (i != (manager.getMapFollowedPearlIDs().size() - 1)) {
						conditionDrawer += " or ";
					}
				}
				conditionDrawer+=")";
				
			}
			break;
		// pearls of one type
		case 4:
			conditionDrawer="(type="+this.drawerCondition.getTypePearl()+")";
			break;
			
		// pearls in the child categories of one category
		case 5:
			// Children of the selected category are joined as quoted ids, e.g. children 12 and 15
			// give (category='12' or category='15'); until the root category is loaded this clause
			// stays empty.
			if(manager.getRootCategory()!=null)
			{
				conditionDrawer ="(";
				ArrayList<Category> listChildren = manager.getCategory(this.drawerCondition.getIdCategory()).getListChildren();
				
				for(int i=0; i<listChildren.size(); i++)
				{
					conditionDrawer +="category='";
					conditionDrawer+=listChildren.get(i).getId();
					conditionDrawer +="'";
					if (i != (listChildren.size() - 1)) {
						conditionDrawer += " or ";
					}
				}
				
				conditionDrawer+=")";
				
			}
			break;
		}
		
		listConditionString.add(conditionDrawer);
		
		
		String conditionSearch = "";
		String searchText = this.searchCondition.getSearchText();
		// Single quotes are doubled so the text stays inside the SQL string literal, e.g. O'Brien
		// becomes (title LIKE '%O''Brien%').
		if(!searchText.equalsIgnoreCase("")){
			conditionSearch = "(title LIKE '%" + searchText.replace("'", "''") + "%')";
		}
		listConditionString.add(conditionSearch);
		
		
		if(this.locationCountryCondition!=null)
		{
			String country = this.locationCountryCondition.getCountry();
			listConditionString.add("(country='"+country.replace("'", "''")+"')");
		}
		
		
		if(this.locationCityCondition!=null)
		{
			String city = this.locationCityCondition.getCity();
			listConditionString.add("(city='"+city.replace("'", "''")+"')");
		}
		
    	
    	// Every non-empty part gets a leading " and ", so the parts (type=2), empty and
    	// (country='X') build " and (type=2) and (country='X')".
    	String result = "";
    	for(String s : listConditionString)
    	{
    		if(!s.equalsIgnoreCase(""))
    		{
    			result += " and " + s;
    		}
    		
    	}
    	
    	// strip the leading " and "
    	int l = result.length();
    	// The prefix " and " is five characters; when every part is empty the result stays "" and
    	// no condition is applied.
    	if(l>0){
    		result = result.substring(5);
    	}
    	

        return result;

    }
    
    
    
    /**
     * A missing country-checked setting counts as checked, so the country filter is on by default,
     * while the city filter needs its flag to be exactly "1" (ignoring case).
     */
    public void initLocationConditions(){
    	
    	
    	Setting settingIsCountryChecked = CinixApplication.getInstance().getDataSource()
				.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_COUNTRY_CHECKED);

    	if(settingIsCountryChecked == null || (settingIsCountryChecked != null && settingIsCountryChecked.getValue().equalsIgnoreCase("1") )){
    		
    		CountryCodeManager ccm = CountryCodeManager.getInstance();
    		
    		// Without prepared country data the country condition stays null, so no country filter
    		// applies even when its flag is set.
    		if (ccm.isDataPrepared()) {
    			
    			this.locationCountryCondition = new GReadPearlsCondition(8);
    			
				// The device-local country index is the default and a saved index replaces it; the
				// index is then turned into a name through ccm.
				int i = ccm.getLocalCountryIndex();
				Setting setting = CinixApplication.getInstance().getDataSource()
						.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_COUNTRY);
				if (setting != null) {
					i = Integer.valueOf(setting.getValue());
				}
				// As in GSettingActivity, a negative index falls back to the first entry.
				if (i < 0) {
					i = 0;
				}

				this.locationCountryCondition.setCountry(ccm.getLocalCountryName(i));

			}
    		
    		
    	}
    	
    	
    	Setting settingIsCityChecked = CinixApplication.getInstance().getDataSource()
				.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_IS_DEFAULT_CITY_CHECKED);
    	
    	if(settingIsCityChecked != null &&                        settingIsCityChecked.getValue().equalsIgnoreCase("1") ){
    		
    		this.locationCityCondition = new GReadPearlsCondition(9);
    		
			Setting setting = CinixApplication.getInstance().getDataSource()
					.selectSettingByKey(CinixDataSource.SETTING_KEY_P_GET_DEFAULT_CITY);

			// The city comes from the stored default city, which GSettingActivity writes before it
			// stores this flag as "1".
			this.locationCityCondition.setCity(setting.getValue());

    		
    	}


    }
    
	public GReadPearlsCondition getScrollCondition() {
		return scrollCondition;
	}

	public void setScrollCondition(GReadPearlsCondition scrollCondition) {
		this.scrollCondition = scrollCondition;
	}

	public GReadPearlsCondition getDrawerCondition() {
		return drawerCondition;
	}

	public void setDrawerCondition(GReadPearlsCondition drawerCondition) {
		this.drawerCondition = drawerCondition;
	}

	public GReadPearlsCondition getSearchCondition() {
		return searchCondition;
	}

	public void setSearchCondition(GReadPearlsCondition searchCondition) {
		this.searchCondition = searchCondition;
	}


}
