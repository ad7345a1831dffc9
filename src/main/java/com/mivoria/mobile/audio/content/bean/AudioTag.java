package com.mivoria.mobile.audio.content.bean;

/**
 * A tag of a content hub pearl and how often it occurs.
 */
public class AudioTag {
	private String tag;
	private int count;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
