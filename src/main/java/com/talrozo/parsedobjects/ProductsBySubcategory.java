/*
 * One page of products for a sub-category, with the paging values kept as strings; toString
 * returns subCategoryId.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductsBySubcategory implements Serializable {
	
	private static final long serialVersionUID = -281875687077104501L;
	public ArrayList<Product> arrProduct = new ArrayList<Product>();
	public String subCategoryId;
	public String totalCount;
	public String hasNextPage;
	public String hasPreviousPage;
	public String totalPages;
	
	public String toString() {
		
		return subCategoryId;
	}
}
