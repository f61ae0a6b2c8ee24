/*
 * Serializable pair of ints recording which tab and which message are open, with a toString for
 * logging.
 */
package com.talrozo.parsedobjects;

import java.io.Serializable;

public class MessageViewState implements Serializable {
	
	public int openTab;
	public int openMessage;
	
	public MessageViewState(int openTab, int openMessage) {
		super();
		this.openTab = openTab;
		this.openMessage = openMessage;
	}

	@Override
	public String toString() {
		return "MessageViewState [openTab=" + openTab + ", openMessage="
				+ openMessage + "]";
	}

	
	
}
