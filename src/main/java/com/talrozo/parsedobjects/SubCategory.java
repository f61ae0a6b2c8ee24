/*
 * Serializable subcategory record holding an id and a description, where toString returns only the
 * description.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class SubCategory implements Serializable {

	private static final long serialVersionUID = 8342332142603528168L;

	public String id;
	public String description;
	@Override
	public String toString() {
		// Returns null when description is unset.
		return description;
	}

}
