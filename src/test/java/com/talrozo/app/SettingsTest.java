/*
 * Covers the settings screen and the footer buttons reached from the home screen. settings() opens
 * SettingsActivity through the home settings button, and section() expands one collapsible section
 * by tapping its title. The tests then read the visible text back with texts(). A visitor sees the
 * join banner, while a member logged in beforehand through logIn sees the logout row instead.
 * Outgoing mail and dial intents are inspected, not followed.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;


public class SettingsTest extends ShopTestCase {

	/**
	 * Each call launches a fresh home screen, so every test gets its own SettingsActivity.
	 */
	private SettingsActivity settings() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.btnSettings).performClick();
		return (SettingsActivity) next(home);
	}

	/** Opens the section with this position by its title, as a tap does, and returns it. */
	private static View section(SettingsActivity settings, int position) {
		// Position indexes the children of layoutExpanderWrapper in order, with 0 being Club
		// information.
		View section = ((ViewGroup) settings.findViewById(R.id.layoutExpanderWrapper)).getChildAt(position);
		section.findViewById(R.id.layoutTitleWrapper).performClick();
		return section;
	}

	@Test
	public void aVisitorSeesTheSectionsAndTheJoinBanner() throws Exception {
		SettingsActivity settings = settings();
		// Sections start collapsed, so the whole content shows only the banner, the section titles
		// and the footer labels.
		assertEquals("Not a club member yet? Join the club and shop at member prices.\nJoin now\nClub information\nFrequently asked questions\n"
				+ "eBook help\nContact us\nAbout us\nAbout this app\nHelp\nSettings\n", texts(settings.findViewById(android.R.id.content)));
		assertTrue(texts(section(settings, 0)).startsWith("Club information\nWhy join the club?\n"));
		assertTrue(texts(section(settings, 1)).startsWith("Frequently asked questions\nHow do I place an order?\n"));
		View ebookHelp = section(settings, 2);
		assertTrue(texts(ebookHelp).startsWith("eBook help\nWhere are my eBooks?\neBooks you buy are listed in My library."));
		assertTrue(texts(section(settings, 3)).startsWith("Contact us\nOrders and deliveries\nE-mail orders@club-en.example."));
		// Opening section 3 collapsed section 2 again, so at most one section is expanded at a
		// time.
		assertEquals(View.GONE, ebookHelp.findViewById(R.id.layoutContent).getVisibility());
		assertTrue(texts(section(settings, 4)).startsWith("About us\nTalrozo is the online shop of the club."));

		// The join banner returns to the home screen, which switches its pager to page 4 only
		// after a delay that later(100) lets run.
		settings.findViewById(R.id.layoutSignUpBanner).performClick();
		Activity home = next(settings);
		later(100);
		assertEquals(4, ((ViewPager) home.findViewById(R.id.pagerHome)).getCurrentItem());
	}

	@Test
	public void aMembersContactSectionStartsAMailToTheAddressTapped() throws Exception {
		// The login goes straight through DataLoader before settings opens, so the screen starts
		// in member state.
		logIn("anna@example.com", "Garden123");
		SettingsActivity settings = settings();
		assertEquals(View.GONE, settings.findViewById(R.id.layoutSignUpBanner).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutLogoutWrapper).getVisibility());

		TextView contact = (TextView) section(settings, 3).findViewById(R.id.textContent);
		Spanned text = (Spanned) contact.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Exactly two clickable spans are expected, and the second is identified by the address
		// text it covers.
		assertEquals(2, links.length);
		assertEquals("queries@club-en.example", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
		// Clicking the span starts a chooser that wraps an ACTION_SENDTO mailto intent, whose
		// scheme-specific part is the bare address.
		links[1].onClick(contact);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send an e-mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("queries@club-en.example", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void aboutTheApplicationShowsItsVersion() throws Exception {
		SettingsActivity settings = settings();
		// About this app is a separate activity, and its version text must match exactly.
		settings.findViewById(R.id.layoutAboutApplication).performClick();
		Activity about = next(settings);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
	}

	@Test
	public void theFootersHelpButtonAsksThenDialsTheHelpLine() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.btnHelp).performClick();
		// The help button first starts a confirmation activity carrying its message as the message
		// extra. peek leaves the intent queued so that next can start it.
		Intent ask = shadowOf(home).peekNextStartedActivity();
		assertEquals("Would you like to call our help line?", ask.getStringExtra("message"));
		Activity dialog = next(home);
		assertEquals("OK", ((Button) dialog.findViewById(R.id.btnPositive)).getText().toString());
		dialog.findViewById(R.id.btnPositive).performClick();
		// Robolectric does not pass results between activities by itself, so the dialog's result
		// is delivered to home by hand, and home then starts the dial intent.
		shadowOf(home).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0215550100", dial.getDataString());
	}
}
