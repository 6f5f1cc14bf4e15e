/*
 * Drives the tracker MIDlet's account screens through the Phone helpers, which start or restart
 * the MIDlet, read its fields by name, fill text fields, press commands, and wait for screens,
 * alerts and item text. The service is started once for the class, and each test starts a fresh
 * MIDlet on the account form. The cases cover registering and keeping a new account, the register
 * form's field checks, validating a saved account and then agreeing or disagreeing with the policy
 * dialog, short and unknown account IDs, and a service that never answers.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DialogMenu;

/**
 * The tracker's account: registration, validation of a saved account and the privacy policy.
 */
public class AccountTest {
	private MIDlet midlet;
	private TrackerMidlet tracker;

	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
	}

	/**
	 * Every test begins here; waiting for accountForm means later fills and presses act on a form
	 * that is already shown.
	 */
	private void start() throws Exception {
		midlet = Phone.start(GTraker.class);
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, (Form) Phone.get(tracker, "accountForm"));
	}

	private void fillRegisterForm() {
		Phone.fill(tracker, "mobileField", "5551234", "firstNameField", "Ann", "lastNameField", "Lee", "emailField",
				"ann@example.org", "passwordField", "secret", "accountAddressField", "1 Main St", "accountCityField",
				"Elk Grove", "accountStateField", "CA", "postalCodeField", "95624", "accountCountryField", "USA");
	}

	private DialogMenu policy() {
		return Phone.get(tracker, "confirmDialog");
	}

	@Test
	public void registerKeepsTheNewAccountAcrossARestart() throws Exception {
		start();
		Phone.press(tracker, "registerCommand", "accountForm");
		Phone.await(midlet, (Form) Phone.get(tracker, "registerForm"));
		fillRegisterForm();
		Phone.press(tracker, "registerCommand", "registerForm");
		Phone.await(midlet, (Form) Phone.get(tracker, "activationForm"));
		// awaitText waits until the item contains "[" and returns its text. The ID must have the
		// 12 characters that AppModel.checkSession requires of a session, and it must appear in
		// brackets in the message.
		String message = Phone.awaitText((StringItem) Phone.get(tracker, "activationMessageItem"), "[");
		String id = tracker.appModel.accountId;
		assertEquals(12, id.length());
		assertTrue(message.contains("[" + id + "]"));
		assertEquals("5551234", tracker.appModel.phoneNumber);

		// Exit, Disagree, then Settings, My Account: the new account
		Phone.press(tracker, "exitCommand", "activationForm");
		Phone.await(midlet, policy().screen);
		// The dialog is its own CommandListener, so calling commandAction with its first command
		// acts as pressing Disagree, which passes the saved screen to the listener.
		policy().commandAction(Phone.get(policy(), "first"), policy().screen);
		Phone.press(tracker, "settingsCommand", "mapCanvas");
		javax.microedition.lcdui.List settings = Phone.get(tracker, "settingsList");
		settings.setSelectedIndex(0, true);
		// Selecting index 0 and then sending SELECT_COMMAND acts as choosing My Account from the
		// settings list.
		tracker.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, settings);
		Phone.await(midlet, (Form) Phone.get(tracker, "accountForm"));
		assertEquals(id, ((javax.microedition.lcdui.TextField) Phone.get(tracker, "accountIdField")).getString());

		// After the restart the ID comes from the saved settings record; without having agreed,
		// the MIDlet opens on the policy dialog again.
		midlet = Phone.restart();
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, policy().screen);
		assertEquals(id, tracker.appModel.accountId);
	}

	@Test
	public void registerChecksItsFields() throws Exception {
		start();
		Phone.press(tracker, "registerCommand", "accountForm");
		Phone.await(midlet, (Form) Phone.get(tracker, "registerForm"));
		fillRegisterForm();
		// Each case refills the whole form first, so only one field is wrong: an empty postal
		// code, an e-mail containing a space, or a phone number containing a dash.
		Phone.fill(tracker, "postalCodeField", "");
		Phone.press(tracker, "registerCommand", "registerForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid input"));
		Phone.dismiss(midlet, (Form) Phone.get(tracker, "registerForm"));
		fillRegisterForm();
		Phone.fill(tracker, "emailField", "ann example.org");
		Phone.press(tracker, "registerCommand", "registerForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid Email"));
		Phone.dismiss(midlet, (Form) Phone.get(tracker, "registerForm"));
		fillRegisterForm();
		Phone.fill(tracker, "mobileField", "555-1234");
		Phone.press(tracker, "registerCommand", "registerForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid Phone Number"));
		// None of the attempts got past the checks, so no account ID was ever set.
		assertEquals("", tracker.appModel.accountId);
	}

	@Test
	public void savedAccountIsValidatedAndAgreeingShowsTheMapFromThenOn() throws Exception {
		// Phone.register creates an account on the service and returns its ID, so this test starts
		// with a known account.
		String id = Phone.register();
		start();
		Phone.fill(tracker, "accountIdField", id, "userNameField", "ann", "phoneNumberField", "5550002",
				"phoneNameField", "Ann's phone");
		Phone.press(tracker, "saveCommand", "accountForm");
		Phone.await(midlet, (Form) Phone.get(tracker, "activationForm"));
		Phone.awaitText((StringItem) Phone.get(tracker, "activationMessageItem"), "validated");
		assertTrue(tracker.appModel.registered);

		Phone.press(tracker, "exitCommand", "activationForm");
		DialogMenu policy = policy();
		Phone.await(midlet, policy.screen);
		// the second option: Agree
		policy.commandAction(Phone.get(policy, "second"), policy.screen);
		// Agreeing shows the map and sets activated; after a restart, the saved flag makes the
		// MIDlet open straight on the map.
		Phone.await(midlet, tracker.mapCanvas);
		assertTrue(tracker.appModel.activated);

		midlet = Phone.restart();
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, tracker.mapCanvas);
	}

	@Test
	public void accountFormRejectsABadOrUnknownAccount() throws Exception {
		start();
		// "SHORT" fails the local length check and only raises an alert. "NOSUCHACCOUN" has the
		// required 12 characters, so it reaches the service, and the failed status leaves
		// registered false.
		Phone.fill(tracker, "accountIdField", "SHORT", "userNameField", "ann", "phoneNumberField", "5550002",
				"phoneNameField", "Ann's phone");
		Phone.press(tracker, "saveCommand", "accountForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Account is invalid"));
		Phone.dismiss(midlet, (Form) Phone.get(tracker, "accountForm"));

		Phone.fill(tracker, "accountIdField", "NOSUCHACCOUN");
		Phone.press(tracker, "saveCommand", "accountForm");
		Phone.awaitText((StringItem) Phone.get(tracker, "activationMessageItem"), "not registered");
		assertFalse(tracker.appModel.registered);
	}

	@Test
	public void disagreeingLeavesThePhoneNotActivated() throws Exception {
		String id = Phone.register();
		start();
		Phone.fill(tracker, "accountIdField", id, "userNameField", "ann", "phoneNumberField", "5550003",
				"phoneNameField", "Ann's phone");
		Phone.press(tracker, "saveCommand", "accountForm");
		Phone.awaitText((StringItem) Phone.get(tracker, "activationMessageItem"), "validated");
		Phone.press(tracker, "exitCommand", "activationForm");
		DialogMenu policy = policy();
		Phone.await(midlet, policy.screen);
		policy.commandAction(Phone.get(policy, "first"), policy.screen);
		Phone.await(midlet, tracker.mapCanvas);
		// Disagreeing still returns to the map, but activated stays false.
		assertFalse(tracker.appModel.activated);
	}

	@Test
	public void unreachableServiceShowsTheRegistrationError() throws Exception {
		start();
		Phone.press(tracker, "registerCommand", "accountForm");
		Phone.await(midlet, (Form) Phone.get(tracker, "registerForm"));
		fillRegisterForm();
		Phone.fill(tracker, "emailField", "ann&lee@example.org");
		// a service that reads the request and closes the connection without an answer
		java.net.ServerSocket dead = new java.net.ServerSocket(0);
		java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
		new Thread(() -> {
			try {
				while (true)
					try (java.net.Socket c = dead.accept()) {
						// Only the request line is kept, for example GET /path?query HTTP/1.1. The
						// pause before closing keeps the client waiting for a reply that never
						// comes.
						requests.add(new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream())).readLine());
						Thread.sleep(300);
					}
			} catch (Exception e) {
				// closed by the test
			}
		}).start();
		String port = System.getProperty("http.proxyPort");
		// http.proxyPort is pointed at the dead socket so that the register request lands there;
		// the earlier value is put back in finally.
		System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
		try {
			Phone.press(tracker, "registerCommand", "registerForm");
			assertTrue(Phone.awaitAlert(midlet).contains("Registeration Service is not available"));
			// the e-mail as typed, read as the service stand-in reads a query
			java.lang.reflect.Method query = Class.forName("GTrakerService").getDeclaredMethod("query", String.class);
			query.setAccessible(true);
			java.util.Map<?, ?> q = (java.util.Map<?, ?>) query.invoke(null,
					java.net.URI.create(requests.get(0).split(" ")[1]).getRawQuery());
			assertEquals("ann&lee@example.org", q.get("email"));
			assertEquals("secret", q.get("pass"));
		} finally {
			System.setProperty("http.proxyPort", port);
			dead.close();
		}
	}
}
