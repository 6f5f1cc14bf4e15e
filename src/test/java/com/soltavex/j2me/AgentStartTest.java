/*
 * Starts the agent with a position property set, so a receiver is found, and checks that a fresh
 * phone opens on the settings form. The form shows a refresh rate of 60, a distance of 100 and an
 * empty status line.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The agent on a new phone with a GPS receiver.
 */
public class AgentStartTest {
	@Test
	public void agentOpensOnItsSettings() throws Exception {
		// Must be set before the agent starts, or its receiver check fails.
		System.setProperty("gtraker.gps", "38.4253,-121.4239");
		MIDlet midlet = Phone.start(GAgent.class);
		AppController agent = Phone.get(midlet, "controller");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
		assertEquals("60", ((TextField) Phone.get(agent, "refreshRateField")).getString());
		assertEquals("100", ((TextField) Phone.get(agent, "distanceField")).getString());
		assertEquals("", ((StringItem) Phone.get(agent, "statusItem")).getText());
	}
}
