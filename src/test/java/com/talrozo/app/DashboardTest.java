/*
 * Checks the rows the account dashboard lists for two logged-in users: only the member's list
 * starts with an account row, and both show an unread count beside messages.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DashboardTest extends MyAccountCase {

	@Test
	public void theHeaderOpensAMembersDashboardWithTheUnreadCounter() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		assertEquals("My account, My profile, My messages (2), My orders, My library", rows(dashboard));
	}

	@Test
	public void aNonMemberHasNoAccountRow() throws Exception {
		MyDashBoardActivity dashboard = dashboard("ben@example.com", "Books456");
		assertEquals("My profile, My messages (1), My orders, My library", rows(dashboard));
	}
}
