/*
 * Describes one dashboard entry by resource ids, an action code and count.
 */
package com.talrozo.parsedobjects;

public class DashOption {
	public int imageResId;
	public int titleResId;
	public int descriptionResId;
	public int action;
	public int count;
}
