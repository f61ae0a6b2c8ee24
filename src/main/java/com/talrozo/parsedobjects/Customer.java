/*
 * Carries a customer profile as flat public String fields, so a parser can assign each value by
 * name and screens can read it without accessors. Nothing here checks or converts the values, so
 * flags, ids and timestamps stay in whatever text form they arrived in. Register embeds one
 * instance, and toString renders a bracketed name=value list for logging.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class Customer implements Serializable {

	/**
	 * A fixed serial id keeps instances that were serialized earlier readable after compatible
	 * changes, such as adding a field.
	 */
	private static final long serialVersionUID = 2292946978321916705L;
	public String active;
	public String activeFlag;
	public String baskets;
	public String clubId;
	public String clubMemberIndicator;
	public String communicationLanguageId;
	public String createTimeStamp;
	public String customerGuid;
	public String customerId;
	public String customerOrders;
	public String dateOfBirth;
	public String emailAddress;
	public String firstName;
	public String genderId;
	public String hermesCustomerNumber;
	public String identityNumber;
	public String initials;
	public String inputHermesCustomerNumber;
	public String languageId;
	public String lastActivityDate;
	public String lastLoginDate;
	public String memberNumber;
	public String memberStatusId;
	public String nationalityId;
	public String newsLetterFlag;
	public String optOut;
	public String promotionId;
	public String surname;
	public String tOCFlag;
	public String terminationDate;
	public String titleId;
	public String updateTimeStamp;
	/**
	 * The primary address is flattened onto the customer as separate strings rather than held in a
	 * DeliveryAddress, so any conversion between the two must copy each field by hand.
	 */
	public String customerAddressLineOne;
	public String customerAddressLineTwo;
	public String customerAddressPostalCode;
	public String customerAddressCity;
	public String customerAddressCountryId;
	public String customerAddressId;
	public String customerAddressType;
	public String customerAddressTypeId;
	public String customerContactId;
	
	public String password;
	
	/**
	 * Contact values are kept as raw strings alongside the profile fields and are included in
	 * toString.
	 */
	public String contactCell;
	public String contactDay;
	
	
	@Override
	public String toString() {
		// Concatenates the listed fields into one bracketed line, and Java string concatenation
		// prints any unset field as "null".
		return "Customer [active=" + active + ", activeFlag=" + activeFlag
				+ ", baskets=" + baskets + ", clubId=" + clubId
				+ ", clubMemberIndicator=" + clubMemberIndicator
				+ ", communicationLanguageId=" + communicationLanguageId
				+ ", createTimeStamp=" + createTimeStamp + ", customerGuid="
				+ customerGuid + ", customerId=" + customerId
				+ ", customerOrders=" + customerOrders + ", dateOfBirth="
				+ dateOfBirth + ", emailAddress=" + emailAddress
				+ ", firstName=" + firstName + ", genderId=" + genderId
				+ ", hermesCustomerNumber=" + hermesCustomerNumber
				+ ", identityNumber=" + identityNumber + ", initials="
				+ initials + ", inputHermesCustomerNumber="
				+ inputHermesCustomerNumber + ", languageId=" + languageId
				+ ", lastActivityDate=" + lastActivityDate
				+ ", lastLoginDate=" + lastLoginDate + ", memberNumber="
				+ memberNumber + ", memberStatusId=" + memberStatusId
				+ ", nationalityId=" + nationalityId + ", newsLetterFlag="
				+ newsLetterFlag + ", optOut=" + optOut + ", promotionId="
				+ promotionId + ", surname=" + surname + ", tOCFlag=" + tOCFlag
				+ ", terminationDate=" + terminationDate + ", titleId="
				+ titleId + ", updateTimeStamp=" + updateTimeStamp
				+ ", customerAddressLineOne=" + customerAddressLineOne
				+ ", customerAddressLineTwo=" + customerAddressLineTwo
				+ ", customerAddressPostalCode=" + customerAddressPostalCode
				+ ", customerAddressCountryId=" + customerAddressCountryId
				+ ", password=" + password
				+ ", contactCell=" + contactCell
				+ ", contactDay=" + contactDay
				+ "]";
	}
	
	
	

}
