/*
 * A Serializable message record with public fields. getFormattedDate reparses the date string on
 * each call, and a string that does not match the pattern logs a stack trace and yields an empty
 * string.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message implements Serializable {

	public long id;
	public String subject;
	public String content;
	public String date;
	public boolean read;

	/**
	 * Turns a timestamp like 2015-03-07T14:05:00 into 07 Mar 2015, and returns an empty string
	 * when the date cannot be parsed.
	 */
	public String getFormattedDate() {
		String formattedDate = "";
		// The month abbreviation in the output follows the default locale, so "Mar" holds only for
		// English.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		try {
			Date parsedDate = formatter.parse(date);
			formattedDate = new SimpleDateFormat("dd MMM yyyy").format(parsedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;
	}
}
