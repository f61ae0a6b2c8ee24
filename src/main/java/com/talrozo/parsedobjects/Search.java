/*
 * One page of search results with the criteria that produced them and paging values kept as
 * strings; toString returns the criteria.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class Search implements Serializable {
	
	private static final long serialVersionUID = -2357483876350221465L;
	
	public ArrayList<Product> arrProduct = new ArrayList<Product>();
	public String totalCount;
	public String criteria;	
	public String hasNextPage;
	public String hasPreviousPage;
	public String totalPages;
	
	public String toString() {
		return criteria;
	}

}
