/*
 * One dispatch option as parsed strings. As a SpinnerObject, it is keyed by dispatchTypeId and
 * labelled with its type and duration.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class ShippingMethod implements Serializable, SpinnerObject {

	public String dispatchAddress;
	public String dispatchAttributeId;
	public String dispatchCost;
	public String dispatchDuration;
	public String dispatchType;
	public String dispatchTypeCode;
	public String dispatchTypeId;

	@Override
	public String getKey() {
		return dispatchTypeId;
	}

	@Override
	public String getValue() {
		
		// String.valueOf turns a null dispatchType into "null" instead of throwing; for example,
		// type "A" and duration "B" give "A B".
		return new StringBuilder(String.valueOf(dispatchType)).append(" ").append(dispatchDuration).toString();
	}
}
