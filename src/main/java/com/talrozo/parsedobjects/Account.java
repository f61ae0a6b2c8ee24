/*
 * Holds one member's account standing, with every value kept as a public String that the code
 * filling it assigns directly, and toString prints all six fields for logging.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class Account implements Serializable {
	
	public String memberName;
	public String memberNumber;
	public String amountDueNow;
	public String amountDue;
	public String warningMessage;
	public String overDueDays;
	
	@Override
	public String toString() {
		return "Account [memberName=" + memberName + ", memberNumber="
				+ memberNumber + ", amountDueNow=" + amountDueNow
				+ ", amountDue=" + amountDue + ", warningMessage="
				+ warningMessage + ", overDueDays=" + overDueDays + "]";
	}

}
