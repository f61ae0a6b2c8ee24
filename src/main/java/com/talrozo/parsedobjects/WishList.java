/*
 * Serializable wish-list entry that links its own id to a product, both by productId and by a
 * Product reference.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class WishList implements Serializable {
	
	public int id;
	public int productId;
	public Product product;
	
	public WishList() {
		super();
	}

}
