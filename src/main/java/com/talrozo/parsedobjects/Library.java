/*
 * One page of library items; the paging values totalCount, hasNextPage, hasPreviousPage and
 * totalPages stay as strings, so callers must parse them.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class Library implements Serializable {

	private static final long serialVersionUID = 542718430085750935L;
	public ArrayList<LibraryItem> arrLibraryItem = new ArrayList<LibraryItem>();
	
	public String totalCount;
	public String hasNextPage;
	public String hasPreviousPage;
	public String totalPages;
	
	
	
}
