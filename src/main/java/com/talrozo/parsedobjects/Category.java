/*
 * One navigation category with its sub-categories. MainNav holds a list of these and walks it
 * through getChildAt.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
	private static final long serialVersionUID = -247533067562393343L;
	public String id;
	public String description;
	public ArrayList<SubCategory> arrSubCategory = new ArrayList<SubCategory>();
	public boolean isExpanded = false;
	
	/**
	 * Returning the description lets list adapters and logs show the category by its text.
	 */
	public String toString() {
		return description;
	}
	
	/**
	 * Uses ArrayList.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public SubCategory getChildAt(int childPosition) {
		return arrSubCategory.get(childPosition);
	}
}
