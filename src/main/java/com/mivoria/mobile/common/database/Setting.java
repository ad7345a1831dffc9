/*
 * Holds a key and its string value, both fixed once the constructor sets them.
 */
package com.mivoria.mobile.common.database;

public class Setting {
	private String key;
	private String value;

	public Setting(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
