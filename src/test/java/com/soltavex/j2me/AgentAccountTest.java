/*
 * Drives the agent MIDlet in the emulator through its settings form, its account check and its
 * terms, asserting which screen shows and what the GPS client holds. Each test launches the agent
 * on empty record stores through start(), fills text fields by name and invokes the controller's
 * commands as a key press would. The first test then restarts the agent, which keeps the stores,
 * to show that the saved settings and the accepted terms carry over.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DialogMenu;

/**
 * The agent's settings, account validation and terms.
 */
public class AgentAccountTest {
	/**
	 * Both are reassigned after Phone.restart, because the restarted MIDlet builds a new
	 * controller.
	 */
	private MIDlet midlet;
	private AppController agent;

	/**
	 * Runs once for the class. The service must answer account checks, and the position property
	 * must be set before start() launches the agent so that it finds a receiver.
	 */
	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
		System.setProperty("gtraker.gps", "38.4253,-121.4239");
	}

	/**
	 * The stores are empty here, so the agent opens on the settings form and not on the about form
	 * that a validated agent opens on.
	 */
	private void start() throws Exception {
		midlet = Phone.start(GAgent.class);
		agent = Phone.get(midlet, "controller");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
	}

	@Test
	public void validatedAgentAcceptsTheTermsAndOpensOnAboutFromThenOn() throws Exception {
		// Registered before the agent starts, so saving the form finds the account on the service.
		String id = Phone.register();
		start();
		Phone.fill(agent, "accountIdField", id, "userNameField", "ann", "phoneNumberField", "5550100",
				"phoneNameField", "Bob's phone", "refreshRateField", "90", "distanceField", "250");
		Phone.press(agent, "saveCommand", "settingsForm");
		Phone.await(midlet, (Form) Phone.get(agent, "accountForm"));
		Phone.awaitText((StringItem) Phone.get(agent, "statusItem"), "validated");
		assertTrue(agent.gpsClient.activated);

		Phone.press(agent, "exitCommand", "accountForm");
		DialogMenu terms = Phone.get(agent, "termsAlert");
		Phone.await(midlet, terms.screen);
		terms.commandAction(Phone.get(terms, "second"), terms.screen);
		Form about = Phone.get(agent, "aboutForm");
		Phone.await(midlet, about);

		// The stores survive this restart, so the agent goes straight to the about form and
		// reloads 90 and 250 into its GPS client.
		midlet = Phone.restart();
		agent = Phone.get(midlet, "controller");
		Phone.await(midlet, (Form) Phone.get(agent, "aboutForm"));
		assertEquals(90, agent.gpsClient.refreshRate);
		assertEquals(250, agent.gpsClient.distance);
		Phone.press(agent, "settingsCommand", "aboutForm");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
		assertEquals(id, agent.gpsClient.accountId);
		Phone.press(agent, "backCommand", "settingsForm");
		Phone.await(midlet, (Form) Phone.get(agent, "aboutForm"));
	}

	@Test
	public void settingsCheckEachField() throws Exception {
		start();
		String[][] cases = { { "accountIdField", "ABC", "Account is invalid" }, { "userNameField", "", "Username" },
				{ "phoneNumberField", "", "Device phone number" }, { "phoneNameField", "", "Phone name" },
				{ "refreshRateField", "", "refresh rate is zero" }, { "distanceField", "", "distance filter is zero" } };
		for (String[] c : cases) {
			// The case's field is named twice, and fill sets the fields in order, so the case's
			// value replaces the valid one. For example, userNameField gets "ann" and then "".
			Phone.fill(agent, "accountIdField", "ABCDEFGHJKLM", "userNameField", "ann", "phoneNumberField", "5550100",
					"phoneNameField", "Bob's phone", "refreshRateField", "60", "distanceField", "100", c[0], c[1]);
			Phone.press(agent, "saveCommand", "settingsForm");
			assertTrue(c[0], Phone.awaitAlert(midlet).contains(c[2]));
			// Shows the settings form again so that the next case saves from it.
			Phone.dismiss(midlet, (Form) Phone.get(agent, "settingsForm"));
		}
	}

	@Test
	public void unknownAccountIsNotActivated() throws Exception {
		start();
		// Twelve characters like a registered ID: the form raises no alert, and only the service's
		// reply says it is unknown. Rate and distance keep their defaults.
		Phone.fill(agent, "accountIdField", "NOSUCHACCOUN", "userNameField", "ann", "phoneNumberField", "5550100",
				"phoneNameField", "Bob's phone");
		Phone.press(agent, "saveCommand", "settingsForm");
		Phone.awaitText((StringItem) Phone.get(agent, "statusItem"), "not registered");
		assertEquals(false, agent.gpsClient.activated);
		Phone.press(agent, "backCommand", "accountForm");
		Phone.await(midlet, (Form) Phone.get(agent, "settingsForm"));
	}
}
