/*
 * Serializable user profile with public mutable fields for identity, personal details and login
 * credentials.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class User implements Serializable {
	
	public int nationalityId;
	/**
	 * Primitive numeric fields default to 0 until they are assigned.
	 */
	public long memberNumber;
	public long idNumber;
	public String dob;
	public int titleId;
	public String firstName;
	public String lastName;
	public String email;
	public String password;

	public User() {
		super();
	}

	@Override
	public String toString() {
		// The password field is left out of this string, while every other field is printed.
		return "User [nationalityId=" + nationalityId + ", memberNumber=" + memberNumber
				+ ", idNumber=" + idNumber + ", dob=" + dob + ", titleId=" + titleId
				+ ", firstName=" + firstName + ", lastName=" + lastName + ", email="
				+ email + "]";
	}
}
