/*
 * Starts the tracker MIDlet on a phone with no account and checks that its first screen is the
 * account form, with its notice and fields.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The first screen of each MIDlet on a new phone.
 */
public class StartTest {
	@Test
	public void trackerOpensOnTheAccountForm() throws Exception {
		// Unlike the other tests, this one activates no account, so the account form comes first.
		MIDlet midlet = Phone.start(GTraker.class);
		TrackerMidlet tracker = Phone.get(midlet, "screen");
		Form account = Phone.get(tracker, "accountForm");
		Phone.await(midlet, account);
		assertTrue(((StringItem) account.get(0)).getText().startsWith("You need to have a valid account"));
		assertEquals("Account ID", account.get(1).getLabel());
		assertEquals("Phone Name", account.get(4).getLabel());
	}
}
