/*
 * One free gift offered as parsed strings, with an isSelected flag that starts false.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class FreeGift implements Serializable {
	public String productId;
	public String productTypeId;
	public String title;
	public String giftValue;
	public String thumbBigName;
	public boolean isSelected;
}
