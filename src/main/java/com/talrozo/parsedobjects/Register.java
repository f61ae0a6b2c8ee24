/*
 * Bundles a registration: a new Customer, the chosen free-gift id, and a three-slot product id
 * array whose unfilled slots stay null; toString includes the full customer string.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;
import java.util.Arrays;

public class Register implements Serializable {
	
	public Customer customer = new Customer();
	public String freeGiftId;
	public String[] productIdArray = new String[3];
	
	@Override
	public String toString() {
		
		return "Register [customer=" + customer.toString() + ", freeGiftId="
				+ freeGiftId + ", productIdArray=" + Arrays.toString(productIdArray) + "]";
	}
	
	

}
