package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The agent on a phone without GPS: startGps fails and the account screen says so.
 */
public class AgentNoGpsTest {
	@Test
	public void statusLineSaysNoGps() throws Exception {
		MIDlet midlet = Phone.start(GAgent.class);
		AppController agent = Phone.get(midlet, "controller");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
		assertEquals("Sorry! No GPS reciever is detected on this device.",
				((StringItem) Phone.get(agent, "statusItem")).getText());
		Form account = Phone.get(agent, "accountForm");
		assertEquals(Phone.get(agent, "statusItem"), account.get(0));
	}
}
