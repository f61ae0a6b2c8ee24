/*
 * One line of a completed order: a title and an amount, both kept as strings.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class OrderItem implements Serializable {
	
	private static final long serialVersionUID = 81806735413969405L;
	public String title;
	public String amount;

}
