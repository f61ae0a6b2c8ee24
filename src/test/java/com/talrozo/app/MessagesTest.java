/*
 * Checks the member's messages screen. Opening an unread message expands it, lowers the unread
 * counter and carries the lower count back to the dashboard row and to a reopened screen. Sending
 * needs a valid subject. A sent message is listed at once and still appears when the screen is
 * opened again.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends MyAccountCase {

	@Test
	public void openingAnUnreadMessageMarksItReadAndLowersTheDashboardsCounter() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyMessagesActivity messages = (MyMessagesActivity) open(dashboard, R.string.text_messages_title);
		// The counter starts at 2, the number of unread received messages.
		assertEquals("2", messages.textCounter.getText().toString());
		// Tapping the header expands the received list, shown newest first.
		messages.findViewById(R.id.layoutMessagesRecieved).performClick();
		final ViewGroup received = (ViewGroup) messages.findViewById(R.id.layoutMessagesRecievedContent);
		assertEquals("Your March statement\n29 Mar 2015\nAutumn specials are here\n25 Mar 2015\nOrder INV101502 is on its way\n10 Mar 2015\n"
				+ "Welcome to the Talrozo app\n02 Mar 2015\n", texts(received));

		received.getChildAt(0).performClick();
		// The message body appears asynchronously after the tap. Once it shows, the counter falls
		// from 2 to 1.
		waitUntil(() -> received.getChildAt(0).findViewById(R.id.textMessageContent).getVisibility() == View.VISIBLE);
		assertEquals("Your March statement\n29 Mar 2015\nYour statement for March is ready. R 320.00 is due now; you can pay by card in the app under My Account.\n",
				texts(received.getChildAt(0)));
		assertEquals("1", messages.textCounter.getText().toString());

		messages.onBackPressed();
		// Passes the messages screen's result to the dashboard by hand, because Robolectric does
		// not deliver it. The dashboard row then reads My messages (1).
		shadowOf(dashboard).receiveResult(messages.getIntent(), shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());
		assertEquals("My account, My profile, My messages (1), My orders, My library", rows(dashboard));
		messages = (MyMessagesActivity) open(dashboard, R.string.text_messages_title);
		// A newly opened screen also reads 1, so the read state was not kept only in the closed
		// screen.
		assertEquals("1", messages.textCounter.getText().toString());
	}

	@Test
	public void aSentMessageAppearsInTheSentList() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyMessagesActivity messages = (MyMessagesActivity) open(dashboard, R.string.text_messages_title);
		ViewGroup sent = (ViewGroup) messages.findViewById(R.id.layoutMessagesSentContent);
		messages.findViewById(R.id.layoutMessagesSent).performClick();
		assertEquals("Delivery question\n22 Feb 2015\n", texts(sent));

		// The compose form opens with a subject that is too short, so Send shows the
		// subject-length alert and sends nothing.
		messages.findViewById(R.id.layoutSendMessage).performClick();
		((EditText) messages.findViewById(R.id.editMessageSubject)).setText("Hi");
		((EditText) messages.findViewById(R.id.editMessageContent)).setText("Please send my statement by post.");
		messages.findViewById(R.id.btnSendMessage).performClick();
		assertEquals(messages.getString(R.string.error_subject_length), alert(messages).trim());

		((EditText) messages.findViewById(R.id.editMessageSubject)).setText("Statement");
		messages.findViewById(R.id.btnSendMessage).performClick();
		// A valid subject sends the message. The confirmation toast arrives after the background
		// send.
		waitUntil(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
		messages.findViewById(R.id.layoutMessagesSent).performClick();
		assertEquals("Statement", texts(sent).split("\n")[0]);
		// The new message is listed first, ahead of the single older one.
		assertEquals(2, sent.getChildCount());

		// A new screen also shows the message, so it came back from the server and not only from
		// the previous screen's state.
		MyMessagesActivity again = (MyMessagesActivity) open(dashboard, R.string.text_messages_title);
		again.findViewById(R.id.layoutMessagesSent).performClick();
		assertEquals("Statement", texts(again.findViewById(R.id.layoutMessagesSentContent)).split("\n")[0]);
	}
}
