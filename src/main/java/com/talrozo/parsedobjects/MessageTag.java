/*
 * Pairs a message id with its read flag; the constructor sets both, and they stay public and
 * mutable.
 */
package com.talrozo.parsedobjects;

public class MessageTag {
	
	public long id;
	public boolean read;
	
	public MessageTag(long id, boolean read)
	{
		this.id = id;
		this.read = read;
	}

}
