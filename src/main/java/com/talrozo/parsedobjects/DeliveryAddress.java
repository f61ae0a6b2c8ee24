/*
 * Models one customer address for spinners and display. As a SpinnerObject it supplies an id key
 * and a comma-joined label. Other methods give a null-tolerant text form, an HTML form with one
 * part per line, a completeness check, and a post-box test based on keywords in the first address
 * line.
 */
package com.talrozo.parsedobjects;

import android.text.Html;

import java.io.Serializable;

public class DeliveryAddress implements Serializable, SpinnerObject {

	private static final long serialVersionUID = -7376126906441456813L;

	/**
	 * Each address type comes as a name and id pair, so either form can be compared against the
	 * parsed addressType or addressTypeId.
	 */
	public static final String TYPE_POSTAL = "Postal";
	public static final String TYPE_POSTAL_ID = "1";
	public static final String TYPE_DELIVERY = "Delivery";
	public static final String TYPE_DELIVERY_ID = "2";
	public static final String TYPE_GIFT = "Gift";
	public static final String TYPE_GIFT_ID = "3";

	public String activeFlag;
	public String addressLine1;
	public String addressLine2;
	public String addressType;
	public String addressTypeId;
	public String city;
	public String countryId;
	public String countryName;
	public String customerAddressId;
	public String deliveryDefaultFlag;
	public String postalCode;
	public String postalDefaultFlag;

	/**
	 * Starts false, and nothing in this class sets it.
	 */
	public boolean lastUsedAddress = false;

	// Lower-case fragments that mark the first address line as a post box
	public static final String[] arrPostBoxIdentifiers = new String[] { "box",
			"bus", "p bus", "pbus", "p/bus", "p.bus", "p.box", "pobox",
			"p/box", "p box", "pos", "posbus", "p.o. box", "p o  box",
			"p o box", "po box", "cluster b", "pk ", "po ", "poste restante",
			"p.o.box", "private bag",

			"privaatsak", "privaat sak", "privaat", "private", "bag", "sak",

			"p/sak", "p sak", "p.sak", "psak",

			"p/bag", "p.bag", "p bag", "pbag", "postbag", "post bag", "possak",
			"pos sak", "privaat", "private", "postnet s", "net", "postnet",
			"suite" };

	@Override
	public String getKey() {
		return customerAddressId;
	}

	@Override
	public String getValue() {
		// Joins the non-empty parts with ", ". For example, line1 "A", line2 "", city "C" and
		// postalCode "P" give "A, C, P". A null addressLine1 makes the StringBuilder constructor
		// throw, and any other null part is appended as "null", because "".equals(null) is false.
		StringBuilder stringBuilder = new StringBuilder(addressLine1);

		final String delim = ", ";
		final String EMPTY = "";

		if (!EMPTY.equals(addressLine2)) {
			stringBuilder.append(delim).append(addressLine2);
		}

		if (!EMPTY.equals(city)) {
			stringBuilder.append(delim).append(city);
		}

		if (!EMPTY.equals(postalCode)) {
			stringBuilder.append(delim).append(postalCode);
		}

		return stringBuilder.toString();
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		final String delim = ", ";
		final String EMPTY = "";

		if (addressLine1 != null) {
			stringBuilder.append(addressLine1);
		}

		if (addressLine2 != null && !EMPTY.equals(addressLine2)) {
			stringBuilder.append(delim).append(addressLine2);
		}

		if (city != null && !EMPTY.equals(city)) {
			stringBuilder.append(delim).append(city);
		}

		if (postalCode != null && !EMPTY.equals(postalCode)) {
			stringBuilder.append(delim).append(postalCode);
		}

		return stringBuilder.toString();
	}

	/**
	 * An address counts as usable only when line1, postalCode, city and countryId are all non-null
	 * and non-empty; line2 is optional.
	 */
	public boolean isCompletedEnough() {
		return addressLine1 != null && !"".equals(addressLine1)
				&& postalCode != null && !"".equals(postalCode) && city != null
				&& !"".equals(city) && countryId != null
				&& !"".equals(countryId);
	}

	/**
	 * Joins the parts with <br/> and passes the result through Html.fromHtml, so a TextView shows
	 * one part per line.
	 */
	public CharSequence getHtmlString() {
		final String EMPTY = "";
		final String NEWLINE = "<br/>";

		final StringBuilder stringBuilder = new StringBuilder();

		if (!EMPTY.equals(addressLine1)) {
			stringBuilder.append(addressLine1);
		}

		if (!EMPTY.equals(addressLine2)) {
			stringBuilder.append(NEWLINE).append(addressLine2);
		}

		if (!EMPTY.equals(city)) {
			stringBuilder.append(NEWLINE).append(city);
		}

		if (!EMPTY.equals(postalCode)) {
			stringBuilder.append(NEWLINE).append(postalCode);
		}

		return Html.fromHtml(stringBuilder.toString());
	}

	/**
	 * Blank or null line1 returns false at once; otherwise the first identifier found as a
	 * substring returns true, and the local flag is returned only after no identifier matched.
	 */
	public boolean isPostBox() {
		boolean isPostBox = false;

		if (addressLine1 == null || "".equals(addressLine1.trim())) {
			return false;
		}

		for (String identifier : arrPostBoxIdentifiers) {
			if (addressLine1.toLowerCase().contains(identifier)) {
				return true;
			}
		}

		return isPostBox;
	}

}
