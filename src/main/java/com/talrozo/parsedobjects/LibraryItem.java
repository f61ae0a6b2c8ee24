/*
 * One purchased library entry as parsed strings, with a helper that turns the raw order timestamp
 * into a display date.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LibraryItem implements Serializable{

	public String productTypeId;
	public String title;
	public String orderDate;
	public String downloadUrl;
	public String image;
	public String format;
	public String roleValue;
	public String purchasePrice;
	
	/**
	 * Parses orderDate as yyyy-MM-dd'T'HH:mm:ss, where trailing text such as fractional seconds is
	 * ignored by DateFormat.parse, and prints "dd MMM yyyy" in the default locale. A parse failure
	 * returns "".
	 */
	public String getFormattedDate()
	{
		String formattedDate = null;
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Date parsedDate = null;
		try {
			parsedDate = inputFormat.parse(orderDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy"); 
		formattedDate = outputFormat.format(parsedDate);
		
		return formattedDate;
		
	}
	
	
}
