/*
 * Holds one catalogue product as parsed strings, plus its track listing, related products and
 * keyed extra data. Tracks are added one at a time through addTrack, which also tracks the highest
 * disc number. getTracksForDisc sorts the shared track list and filters it by disc. The inner
 * track and related-product classes are non-static, so each one belongs to its enclosing Product.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Product implements Serializable {
	
	private static final long serialVersionUID = 7326378117902911136L;
	private static final String TAG = Product.class.getSimpleName();
	public static final String IN_STOCK = "InStock";
	
	public String contentProviderId;
	public String productId;
	public String format;
	public String title;
	public String roleValueIds;
	public String productType;
	public String productTypeId;
	public String costPrice;
	public String sellingPrice;
	public String memberPrice;
	public String nonMemberPrice;
	public String stockIndicator;
	public String newIndicator;
	public String leaderProduct;
	public String categoryId;
	public String subCategoryId;
	public String freeProduct;
	public String productRoleValue;
	public String thumbBigName;
	public String thumbTinyName;
	public String productDescription;
	public String welcomePrice;
	public String ISBN;
	public String hermesProductCode;
	/**
	 * A separate boolean that nothing in this class derives from stockIndicator.
	 */
	public boolean boolInStock;
	
	public ArrayList<ProductTrack> arrProductTrack = new ArrayList<ProductTrack>();
	/**
	 * Highest disc number seen by addTrack; it stays 0 when there are no tracks or no disc value
	 * parses as an int.
	 */
	public int numberOfDisks = 0;
	
	public HashMap<String, String> mapAlsoAvailable = new HashMap<String, String>();
	public HashMap<String, String> mapAttributes = new HashMap<String, String>();
	
	public ArrayList<MoreProduct> arrMoreProduct = new ArrayList<Product.MoreProduct>();
	
	/**
	 * The thumbSmall argument is stored in thumbTinyName.
	 */
	public void addMoreProduct(String productId, String title, String thumbSmall, String memberPrice, String sellingPrice) {
		MoreProduct moreProduct = new MoreProduct();
		moreProduct.productId = productId;
		moreProduct.title = title;
		moreProduct.thumbTinyName = thumbSmall;
		moreProduct.moreMemberPrice = memberPrice;
		moreProduct.moreSellingPrice = sellingPrice;
		
		arrMoreProduct.add(moreProduct);
	}
	
	/**
	 * The track is appended before the disc number is parsed, so a non-numeric disc still keeps
	 * its track and leaves numberOfDisks unchanged. For example, discs "1", "2", "1" give 2.
	 */
	public void addTrack(String disk, String name, String number) {
		ProductTrack track = new ProductTrack();
		track.cdNumber = disk;
		track.trackName = name;
		track.trackNumber = number;
		
		arrProductTrack.add(track);
		
		try {
			int diskNo = Integer.parseInt(disk);
			if (numberOfDisks < diskNo)
				numberOfDisks = diskNo;			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Sorts arrProductTrack in place on every call, so its stored order changes. A disc of "" or
	 * "0" selects tracks whose cdNumber is "" or "0"; any other value selects exact matches, and a
	 * null disc throws NullPointerException.
	 */
	public ArrayList<ProductTrack> getTracksForDisc(String disk) {
		
		Collections.sort(arrProductTrack, new TrackNumberComparator());
		
		ArrayList<ProductTrack> trackList = new ArrayList<Product.ProductTrack>();
		
		for (int i=0; i<arrProductTrack.size(); i++) {
			
			ProductTrack productTrack = arrProductTrack.get(i);
			
			if (!"".equals(disk) && !"0".equals(disk)) {
				if (disk.equals(productTrack.cdNumber)) {
					trackList.add(productTrack);
				}
			} else {
				if ("".equals(productTrack.cdNumber) || "0".equals(productTrack.cdNumber)) {
					trackList.add(productTrack);
				}
			}
		}
		
		return trackList;
		
	}
	
	/**
	 * As a non-static inner class, each track holds a reference to its Product, so serializing a
	 * track also serializes the enclosing Product.
	 */
	public class ProductTrack implements Serializable {
		
		private static final long serialVersionUID = 7372390763814821416L;
		public String cdNumber;
		public String trackName;
		public String trackNumber;
		
	}
	
	public class MoreProduct implements Serializable {

		private static final long serialVersionUID = -1491483426984700705L;

		public String productId;
		public String title;
		public String thumbTinyName;
		public String moreMemberPrice;
		public String moreSellingPrice;
	}
	
	/**
	 * Orders tracks by cdNumber as text, so "10" sorts before "2", and then by track number as an
	 * int, so "2" comes before "10". Non-numeric track numbers count as 0, and a null cdNumber
	 * throws NullPointerException.
	 */
	public class TrackNumberComparator implements Comparator<ProductTrack> {

		@Override
		public int compare(ProductTrack lhs, ProductTrack rhs) {
			int result = lhs.cdNumber.compareTo(rhs.cdNumber);
			
			if (result == 0) {
				int number0 = 0;
				try {
					number0 = Integer.parseInt(lhs.trackNumber);
				} catch (NumberFormatException e) {
				}
				
				int number1 = 0;
				try {
					number1 = Integer.parseInt(rhs.trackNumber);
				} catch (NumberFormatException e) {
				}
				
				// Subtraction is safe here only while track numbers stay small enough that the
				// difference cannot overflow an int.
				result = number0 - number1;
				
			}
			
			return result;
		}
	}

}
