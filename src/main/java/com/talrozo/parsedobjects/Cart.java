/*
 * Holds a shopping basket: three basket totals kept as strings, the list of CartItem lines, and an
 * isEbookOnly flag that starts false.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class Cart implements Serializable {
	private static final long serialVersionUID = -7394785483856119389L;
	public String memberBasketTotal;
	public String sellingBasketTotal;
	public String memberBasketSaving;
	public ArrayList<CartItem> arrCartItem = new ArrayList<CartItem>();
	public boolean isEbookOnly = false;
	
}
