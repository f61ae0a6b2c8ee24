/*
 * Contract for items that expose a key string and a value string.
 */
package com.talrozo.parsedobjects;

public interface SpinnerObject {

	public String getKey();
	public String getValue();
}
