/*
 * Holds one finished order: header values as strings plus a list of OrderItem lines, and it can
 * turn the raw order timestamp into a short display date.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CompletedOrder implements Serializable {	
	
	/**
	 * No list is created here, so a list must be assigned before addItem is called, or the add
	 * throws NullPointerException.
	 */
	public ArrayList<OrderItem> arrOrderItem;
	
	public String title;
	public String amount;
	public String date;
	public String id;
	public String orderStatus;
	public String dispatchMethod;
	public String trackTrace;
	public String postageAmount;
	
	public void addItem(String title, String amount)
	{
		OrderItem item = new OrderItem();
		item.title = title;
		item.amount = amount;
		
		arrOrderItem.add(item);
	}
	
	/**
	 * Parses date as yyyy-MM-dd'T'HH:mm:ss and reformats it as "dd MMM yyyy", with the month
	 * abbreviation taken from the default locale. On a ParseException it logs the trace and
	 * returns "".
	 */
	public String getFormattedDate() {
		
		String formattedDate = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			Date parsedDate = formatter.parse(date);
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy"); 
			
			formattedDate = outputFormat.format(parsedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return formattedDate;
	}

	@Override
	public String toString() {
		return "CompletedOrder [title=" + title + ", amount=" + amount
				+ ", date=" + date + "]";
	}

	
	
	
}
