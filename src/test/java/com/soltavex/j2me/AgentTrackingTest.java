package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DateUtil;
import unnamed.DialogMenu;

/**
 * The agent reports the positions of its GPS receiver to the service once it is activated and its
 * terms are accepted, at the refresh rate or when it moved the distance.
 */
public class AgentTrackingTest {
	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
		// three positions about 1.4 km apart, one a second
		System.setProperty("gtraker.gps", "38.4253,-121.4239;38.4300,-121.4100;38.4088,-121.3716");
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty strings, so a match at the very end counts:
		// "a<x>b<x>" splits into 3 pieces, giving 2.
		return text.split(part, -1).length - 1;
	}

	/**
	 * A failed request counts as no events, so Phone.until keeps polling instead of failing at
	 * once.
	 */
	private static String reported(String request) {
		try {
			return Phone.get(request);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void positionsReachTheServiceOnlyAfterTheTerms() throws Exception {
		String id = Phone.register();
		MIDlet midlet = Phone.start(GAgent.class);
		AppController agent = Phone.get(midlet, "controller");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
		Phone.fill(agent, "accountIdField", id, "userNameField", "ann", "phoneNumberField", "5550400",
				"phoneNameField", "Bob", "refreshRateField", "600", "distanceField", "100");
		Phone.press(agent, "saveCommand", "settingsForm");
		Phone.awaitText((StringItem) Phone.get(agent, "statusItem"), "validated");
		// History is asked for by phone number and today's date.
		String history = "datamgr?deviceID=5550400&date=" + DateUtil.formatDate(new Date());
		// 2.5 s outlasts the three one-second fixes, so any report sent before the terms would
		// show up by now.
		Thread.sleep(2500);
		assertEquals(0, count(Phone.get(history), "<device "));

		Phone.press(agent, "exitCommand", "accountForm");
		DialogMenu terms = Phone.get(agent, "termsAlert");
		terms.commandAction(Phone.get(terms, "second"), terms.screen);
		// the receiver went on to its last position meanwhile: that one is reported
		Phone.until("the last position", () -> reported(history).contains("lat=\"38408800\""));
		assertEquals(1, count(Phone.get(history), "<device "));

		// started again, the agent reports the fix it has, then the track as the phone moves, to its
		// last position; which fix comes first depends on the receiver's first second
		midlet = Phone.restart();
		Phone.until("the track again to its last position", () -> {
			String events = reported(history);
			return count(events, "<device ") >= 2
					&& events.substring(events.lastIndexOf("<device ")).contains("lat=\"38408800\"");
		});
		String devices = Phone.get("datamgr?cmd=devices&account=" + id);
		// Positions are stored in millionths of a degree: 38.4088 becomes 38408800.
		assertTrue(devices, devices.contains("lat=\"38408800\" lon=\"-121371600\""));
		// the receiver keeps its last position: no move, no report until the refresh rate
		int reports = count(Phone.get(history), "<device ");
		// With a 600 s refresh rate, no timed report is due within these 2.5 s.
		Thread.sleep(2500);
		assertEquals(reports, count(Phone.get(history), "<device "));
	}
}
