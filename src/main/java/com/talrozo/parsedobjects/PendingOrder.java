/*
 * One pending order as parsed strings, with a helper that shortens the placement timestamp for
 * display.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PendingOrder implements Serializable {

	public String amount;
	public String datePlaced;
	public String description;
	public String quantity;
	public String status;
	
	/**
	 * Uses the same input pattern as the other date helpers, but the output "dd MMM" has no year.
	 * A ParseException returns "".
	 */
	public String getFormattedDate()
	{
		String formattedDate = null;
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date parsedDate = null;
		
		try {
			parsedDate = inputFormat.parse(datePlaced);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM"); 
		formattedDate = outputFormat.format(parsedDate);
		
		return formattedDate;
		
	}

	
	
}
