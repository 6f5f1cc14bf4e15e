package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The agent on a phone without GPS: startGps fails and the account screen says so, with Exit only.
 */
public class AgentNoGpsTest {
	@Test
	public void statusLineSaysNoGps() throws Exception {
		MIDlet midlet = Phone.start(GAgent.class);
		AppController agent = Phone.get(midlet, "controller");
		Form account = Phone.get(agent, "accountForm");
		Phone.await(midlet, account);
		// The text is compared exactly, spelling included.
		assertEquals("Sorry! No GPS reciever is detected on this device.",
				((StringItem) Phone.get(agent, "statusItem")).getText());
		// The status line is the form's only item, so nothing but Exit is left to use.
		assertEquals(1, account.size());
		assertEquals(Phone.get(agent, "statusItem"), account.get(0));
	}
}
