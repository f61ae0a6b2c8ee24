/*
 * One basket line: a Product, its basketId and quantity, plus quantityNew, which starts at -1
 * until something assigns it.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class CartItem implements Serializable {
	private static final long serialVersionUID = -9196406986153897114L;
	public Product product;
	public String basketId;
	public int quantity;
	public int quantityNew = -1;
}
