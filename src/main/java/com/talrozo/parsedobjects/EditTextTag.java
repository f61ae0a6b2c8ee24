/*
 * Tag for an input field that holds one hasError flag, false until set.
 */
package com.talrozo.parsedobjects;

public class EditTextTag {
	public boolean hasError;
}
