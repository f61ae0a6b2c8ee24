/*
 * Result of a payment request as strings: merchant and PayU references, transaction type, success
 * value, display message and redirect URL.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class Payment implements Serializable {
	
	private static final long serialVersionUID = -3279762716999743331L;
	
	public String merchantReferenceField;
	public String payUReferenceField;
	public String transactionType;
	public String success;
	public String displayMessage;
	public String payURedirectUrl;
	
}
