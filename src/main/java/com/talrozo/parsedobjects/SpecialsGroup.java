/*
 * A promotional group of special products with detail text that contains a price. Its two text
 * helpers find the "R <price>" fragment in detail: one wraps it in highlighted HTML and the other
 * only removes the space. Both throw NullPointerException if detail is null.
 */
package com.talrozo.parsedobjects;

import java.util.ArrayList;

public class SpecialsGroup {
	
	public ArrayList<Special> arrSpecial = new ArrayList<SpecialsGroup.Special>();
	public String detail;
	public String detailPrice;
	public String img;
	
	/**
	 * A static nested class, unlike Product's inner classes, so it carries no reference to a
	 * group.
	 */
	public static class Special {
		public String thumbTinyName;
		public String thumbBigName;
		public String id;
		public String productTypeId;
		public String roleValueIds;
		public String productRoleValue;
		public String sellingPrice;
		public String memberPrice;
		public String title;
	}
	
	/**
	 * Pairs a text run with a style string.
	 */
	public static class SpecialsGroupText {
		public String text;
		public String style;
		
		public SpecialsGroupText(String text, String style) {
			this.text = text;
			this.style = style;
		}
	}
	
	/**
	 * If detail is "Save R 50" and detailPrice is "50", the "R 50" fragment becomes a bold span
	 * with a coloured background and white text, reading " R50 ". If the fragment is missing,
	 * detail is returned unchanged.
	 */
	public String getFormattedText() {
		String formattedText = detail;
		
		if (detail.contains("R " + detailPrice)) {
			
			String rawText = String.format("<b><font style=\"background-color:#ed1a3b; color:#ffffff\"> %s </font></b>", "R" + detailPrice);
			formattedText = detail.replace("R " + detailPrice, rawText);
		}
		
		return formattedText;
	}
	
	/**
	 * Applies the same match as getFormattedText but only drops the space, so "R 50" becomes
	 * "R50".
	 */
	public String getDetail() {
		String detailTxt = detail;

		if (detail.contains("R " + detailPrice)) {
			detailTxt = detail.replace("R " + detailPrice, "R" + detailPrice);
		}

		return detailTxt;
	}


	
}
