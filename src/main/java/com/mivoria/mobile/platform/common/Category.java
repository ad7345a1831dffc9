package com.mivoria.mobile.platform.common;

import java.util.ArrayList;

/**
 * A node of the listings' category tree; the root has id 0.
 */
public class Category {
	private int id;
	private String name;
	private ArrayList<Category> listChildren = new ArrayList<Category>();

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Category> getListChildren() {
		return listChildren;
	}
}
