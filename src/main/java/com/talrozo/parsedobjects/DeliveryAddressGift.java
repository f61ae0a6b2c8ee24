/*
 * Adds gift-recipient details (name, message, title) to a delivery address, with titleId starting
 * as "3".
 */
package com.talrozo.parsedobjects;

public class DeliveryAddressGift extends DeliveryAddress {
	
	private static final long serialVersionUID = -2401206011737553776L;
	
	public String deliveryFirstName;
	public String deliverySurname;
	public String deliveryMessage;
	public String title;
	public String titleId = "3";
	
	/**
	 * Puts a space before each non-empty name part, so "F" and "S" give " F S", with a leading
	 * space; null parts are appended as "null".
	 */
	public String getGiftRecipient()
	{
		StringBuilder sb = new StringBuilder();
		final String delim = " ";
		final String EMPTY = "";
		
		if (!EMPTY.equals(deliveryFirstName)) {
			sb.append(delim).append(deliveryFirstName);
		}
		
		if (!EMPTY.equals(deliverySurname)) {
			sb.append(delim).append(deliverySurname);
		}
		
		return sb.toString();
	}	
}
