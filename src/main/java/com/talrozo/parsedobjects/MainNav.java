/*
 * The root of the category tree: a navigation entry holding Categories, each of which holds
 * SubCategories. It offers lookups in both directions, from a sub-category id up to its category
 * and from a category id down to its sub-categories. Both scans are linear and compare ids with
 * equals.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class MainNav implements Serializable {
	
	private static final long serialVersionUID = 7227954877615144071L;

	public ArrayList<Category> arrCategory = new ArrayList<Category>();
	public String id;
	public String description;
	
	public String toString() {
		return description;
	}
	
	public Category getChildAt(int position) {
		return arrCategory.get(position);
	}

	/**
	 * Scans every category's sub-categories in list order and returns the first category that owns
	 * a matching id, or null when none matches; a sub-category with a null id throws
	 * NullPointerException.
	 */
	public Category getCategoryBySubCategoryId(String subcategoryId) {
		for (int i=0; i< arrCategory.size(); i++) {
			Category category = getChildAt(i);
			
			for (int j=0; j<category.arrSubCategory.size(); j++) {
				SubCategory subCategory = category.getChildAt(j);
				
				if (subCategory.id.equals(subcategoryId)) {
					return category;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the category's own list, not a copy, so changes made by callers alter the tree;
	 * returns null when no category id matches.
	 */
	public ArrayList<SubCategory> getSubCategoriesByCategoryId(String categoryId) {
		ArrayList<SubCategory> arrSubCategory = null;
		
		for (int i=0; i<arrCategory.size(); i++) {
			Category category = arrCategory.get(i);
			
			if (category.id.equals(categoryId)) {
				arrSubCategory = category.arrSubCategory;
				break;
			}
		}
		
		return arrSubCategory;
	}
}
