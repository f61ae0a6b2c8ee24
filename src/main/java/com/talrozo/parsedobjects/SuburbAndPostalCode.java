/*
 * Holds one location's suburb, city, province and postcode, which toString joins into a single
 * address line.
 */
package com.talrozo.parsedobjects;

public class SuburbAndPostalCode {

	public SuburbAndPostalCode() {

	}

	public String suburb;
	public String city;
	public String postcode;
	public String province;
	public String useCity;

	@Override
	public String toString() {
		// The city part is dropped when it is null, empty or equal to the suburb, so suburb "A",
		// city "A", province "P" and postcode "1" give "A, P, 1".
		return suburb + ", " + (((city == null) || "".equals(city) || city.equals(suburb)) ? "" : city + ", ") + province + ", " + postcode;
	}
}
