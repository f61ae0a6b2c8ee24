/*
 * Static checks on user-entered form values: a substring test for postal addresses, length and
 * shape checks for email and phone numbers, a 13-digit Luhn check for ID numbers, non-empty and
 * password rules, and a prefix check for ten-digit cell numbers. The methods are independent, and
 * the only shared state is the identifier array.
 */
package com.talrozo.app;

public class Validate {
	/**
	 * Entries are matched as lowercase substrings anywhere in the line, so a short entry such as
	 * "box" also matches inside a longer word.
	 */
	public static final String[] arrPostBoxIdentifiers = new String[]{
		"box", "bus", "p bus", "pbus", "p/bus", "p.bus",
		"p.box", "pobox", "p/box", "p box", "pos", "posbus", "p.o. box",
		"p o  box", "p o box", "po box", "cluster b",
		"pk ", "po ", "poste restante", "p.o.box",
		"private bag", "privaatsak", "privaat sak", "privaat", "private",
		"bag", "sak", "p/sak", "p sak", "p.sak", "psak",
		"p/bag", "p.bag", "p bag", "pbag",
		"postbag", "post bag", "possak", "pos sak",
		"privaat", "private",
		"postnet s", "net",
		"postnet", "suite"
	};
	/**
	 * Checks when an address is supplied whether the address is a physical or a postal address.
	 * @param addressLine1
	 * @return True if the address is a postal address.
	 */
	public static boolean isPostBox(String addressLine1){
		boolean result = false;
		
		if(addressLine1 == null || "".equals(addressLine1.trim())){
			//If no Address Line 1 value has been provided, it cannot be a post box
			return result;
		}
		
		// Returns on the first hit. For example, "P.O. Box 12" lowercases to "p.o. box 12", which
		// already contains "box".
		for(int i=0; i<Validate.arrPostBoxIdentifiers.length; i++){
			String postBoxIdentifier = Validate.arrPostBoxIdentifiers[i];
			if(addressLine1.toLowerCase().contains(postBoxIdentifier)){
				return true;
			}
		}
		
		return result;
	}
	
	public static boolean email(String email){
		boolean result = false;
		
		if(email.contains("@")){
			String name = email.substring(0, email.indexOf("@"));
			String domain = email.substring(email.indexOf("@"));
			
			if(name.length() >= 1 && domain.contains(".") && domain.length() >= 4){
				String bottomDomain = domain.substring(0, domain.indexOf("."));
				String topDomain = domain.substring(domain.indexOf("."));
				
				if(bottomDomain.length() >= 2 && topDomain.length() >= 2){
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check a South African ID number.
	 * @param idNumber
	 * @return True if the number has 13 digits and passes the Luhn checksum.
	 */
	public static boolean idNumber(String idNumber){
		boolean result = false;
		
		//Perform a length check here
		if(idNumber.toString().length() != 13){
			return result;
		}
		
		int sum = 0;
		boolean alternate = false;
		
	    // Luhn sum from the rightmost digit, doubling every second one. (digit % 10) + 1 equals
	    // digit - 9 for 10 to 18, so 8 doubles to 16 and adds 7.
	    for(int i = idNumber.length() - 1; i >= 0; i--){
	        int digit = Integer.parseInt(idNumber.substring(i, i+1));
	 
	        if (alternate){
	            digit *= 2;
	            if (digit > 9) {
	                digit = (digit % 10) + 1;
	            }
	        }
	 
	        sum += digit;
	        alternate = !alternate;
	    }

	    if((sum % 10) == 0){
	    	result = true;
	    }
		
	    return result;
	}
	
	public static boolean notEmpty(String str){
		return (str != null && !str.trim().equals("")) ? true : false;
	}
	
	public static boolean notEmpty(Long num){
		return (num != null && num != 0) ? true : false;
	}
	
	public static boolean notEmpty(int num){
		return num != 0 ? true : false;
	}
	
	public static boolean password(String passOne){
		return password(passOne, null);
	}
	
	public static boolean password(String passOne, String passTwo){
		// Length is checked on the untrimmed value. A null passTwo skips the match check, which is
		// how the one-argument overload works.
		return (passOne != null && !passOne.trim().equals("") && passOne.length() >= 6 && (passTwo == null || passOne.equals(passTwo))) ? true : false;
	}
	
	public static boolean phoneNumber(long num){
		// Long.toString drops a leading zero, so 0821234567 has nine digits and fails the 10-to-13
		// rule, while 27821234567 has 11 and passes.
		return phoneNumber(Long.toString(num));
	}
	
	public static boolean phoneNumber(String num){
		return ((num.length() <= 13 && num.length() >= 10)) ? true : false;
	}
	
	public static boolean cellNumber(String num){
		boolean result = false;
		
		if(num == null || num.length() != 10){
			return result;
		}
		
		try{
			Integer.parseInt(num);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return result;
		}
		
		String[] validPrefixes = { "060", "071", "072", "073", "074", "075", "076", "077", "078", "079",
									"081", "082", "083", "084", "085", "089"};
		
		// No early exit: result stays true once any prefix matches. For example, "0821234567"
		// matches "082".
		for(int i=0; i<validPrefixes.length; i++){
			if(num.startsWith(validPrefixes[i])){
				result=true;
			}
		}
		
		return result;
	}
}
