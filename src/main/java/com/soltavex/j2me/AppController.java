package com.soltavex.j2me;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogMenu;
import unnamed.AppModel;
import unnamed.Locales;
import unnamed.LocationListener2;
import unnamed.Log;

/**
 * Agent controller: builds the settings, about and account forms, owns the GPS model and routes
 * commands between screens.
 */
public final class AppController extends Placeholder implements ScreenHost,
		LocationListener2, CommandListener, Locales {

	private MIDlet midlet;
	public AppModel gpsClient;
	public Display display;

	private Displayable savedScreen;
	public Displayable lastScreen;
	private DialogMenu termsAlert;
	private Command backCommand, saveCommand, exitCommand, settingsCommand;

	private Form accountForm, settingsForm, aboutForm; 
	private TextField accountIdField, phoneNumberField, userNameField, phoneNameField,
		refreshRateField, distanceField;

	/**
	 * Shown on the account form while account validation runs.
	 */
	private StringItem waitItem = new StringItem(
			"Please wait...",
			"\nWe are validating your account and device information!\nThis might take a minitue\n");

	private StringItem statusItem = new StringItem("", "");

	private final StringItem titleItem = new StringItem(
			"gAgent 1.0\n",
			"");

	private final StringItem urlItem = new StringItem(
			"",
			"http://www.tracker.example/gTraker\nBuild ID: 503"
					+ "\n\nCopyright 2008-2010 by\nExample Software Ltd.\n\n");

	private final StringItem noticeItem = new StringItem(
			"",
			"You need to have a valid account with Example Software to use this service. Please sign up for your account at http://www.tracker.example");

	/**
	 * Any failure in here is only logged, so fields assigned after it can stay null.
	 */
	public AppController(MIDlet midlet) {
		try {
			this.midlet = midlet;
			display = Display.getDisplay(this.midlet);
			String termTitle = "Confirm";
			termsAlert = new DialogMenu(termTitle);

			String backLabel = "Back";
			backCommand = new Command(backLabel, Command.BACK, 0);

			String saveLabel = "Save";
			saveCommand = new Command(saveLabel, Command.SCREEN, 1);

			String exitLabel = "Exit";
			exitCommand = new Command(exitLabel, Command.EXIT, 2);

			String quitLabel = "Quit";
			new Command(quitLabel, Command.EXIT, 3);

			String settingsLabel = "Settings";
			settingsCommand = new Command(settingsLabel, Command.SCREEN, 4);

			String settingsTitle = "Settings";
			settingsForm = new Form(settingsTitle);

			String aboutTitle = "About";
			aboutForm = new Form(aboutTitle);

			String AccountTitle = "Account Activation";
			accountForm = new Form(AccountTitle);

			String accountIdLabel = "Account ID";
			accountIdField = new TextField(accountIdLabel, "", 50, TextField.ANY);

			String userNameLabel = "User Name";
			userNameField = new TextField(userNameLabel, "", 50, TextField.ANY);

			String phoneNameLabel = "Phone Name";
			phoneNameField = new TextField(phoneNameLabel, "", 50, TextField.ANY);

			String phoneNumberLabel = "Phone Number";
			phoneNumberField = new TextField(phoneNumberLabel, "", 50, TextField.ANY);

			String refreshRateLabel = "Refresh Rate (seconds)";
			refreshRateField = new TextField(refreshRateLabel, "", 50, TextField.ANY);

			String distanceLabel = "Distance (meters)";
			distanceField = new TextField(distanceLabel, "", 50, TextField.ANY);

			try {
				// A throw from any of these steps leaves gpsClient null, which startApp, exitApp
				// and setStatus all check.
				gpsClient = new AppModel();
				gpsClient.load();
				gpsClient.screenHost = this;
				gpsClient.startGps();
				gpsClient.setup("agent",
						503);

			} catch (Throwable e) {
				// without a receiver there is nothing to track: startApp shows this status and Exit
				gpsClient = null;
				String gpsMessage = "Sorry! No GPS reciever is detected on this device.";
				// gpsClient is already null here, so setStatus adds no Back command.
				setStatus(false, gpsMessage);
				Log.warn("OmniRunner", "setup - " + e);
			}

			Log.info("OmniRunner", "GAGENT started - " + urlItem.getText());

		} catch (Throwable e) {
			Log.error("OmniRunner", "init - " + e);
		}
	}

	/**
	 * Runs once. It shows settings until the model is activated, then the terms until they are
	 * accepted, then the about screen.
	 */
	public final void startApp() {
		Log.sync();
		try {

			settingsForm.append(this.noticeItem);
			settingsForm.append(this.accountIdField);
			settingsForm.append(this.userNameField);
			settingsForm.append(this.phoneNumberField);
			settingsForm.append(this.phoneNameField);
			settingsForm.append(this.refreshRateField);
			settingsForm.append(this.distanceField);
			settingsForm.addCommand(this.saveCommand);
			settingsForm.addCommand(this.backCommand);
			settingsForm.setCommandListener(this);
			
			aboutForm.append(this.titleItem);
			aboutForm.append(this.urlItem);
			aboutForm.addCommand(this.settingsCommand);
			aboutForm.addCommand(this.exitCommand);
			aboutForm.setCommandListener(this);
			
			accountForm.setCommandListener(this);
			termsAlert.listener = this;
			termsAlert.host = this;

			if (gpsClient == null) {
				accountForm.append(statusItem);

				accountForm.addCommand(this.exitCommand);

				display.setCurrent(accountForm);
			} else {
				accountForm.addCommand(this.backCommand);

				accountForm.addCommand(this.exitCommand);
				accountForm.append(statusItem);
				accountForm.append(waitItem);

				// Fills the settings fields from the loaded model so saved values are shown.
				accountIdField.setString(gpsClient.accountId);
				userNameField.setString(gpsClient.userName);
				phoneNameField.setString(gpsClient.phoneName);
				phoneNumberField.setString(gpsClient.phoneNumber);
				refreshRateField.setString("" + gpsClient.refreshRate);
				distanceField.setString("" + gpsClient.distance);

				gpsClient.startTracking();
				if (!gpsClient.activated)
					display.setCurrent(settingsForm);
				else if (!gpsClient.termsAccepted)
					showTerms();
				else
					display.setCurrent(aboutForm);

				// Ticks every 2000 ms from now on. RefreshTask itself does nothing until the model
				// is activated and the terms are accepted.
				Timer ttimer = new Timer();
				synchronized (ttimer) {
					ttimer.scheduleAtFixedRate(new RefreshTask(this), 0, 2000);
				}
			}

		} catch (Exception e) {
			Log.error("OmniRunner", "startApp - " + e);
		}
	}

	private void showTerms() {

		String disagree = "Disagree";
		String agree = "Agree";

		termsAlert.setOptions(disagree, agree);

		String termText = "Here at Example Software, we respect your privacy. "
				+ "gTraker"
				+ " stores GPS data captured from all devices at its remote site. We will not lend, sell or otherwise make available, your personal information without your permission, unless required by law, subpoenas, warrant, or court order. The GPS data is stored in our server and may be reviewed by us for troubleshooting or support purpose. The history data are deleted automatically from the system based on the age of the data.";

		String termTitle = "Terms of Use";

		// After this, getSavedScreen returns the about form.
		savedScreen = aboutForm;
		termsAlert.titleItem.setLabel(termTitle + "\n");

		termsAlert.messageItem.setText("\n" + termText);
		display.setCurrent(termsAlert.screen);
	}

	/**
	 * Called by the system to indicate a command from a command Item has been
	 * invoked.
	 */
	public final void commandAction(Command c, Displayable d) {
		Log.info("OmniRunner", "commandAction - command: " + c.getLabel());
		try {
			// AccountValidationThread reads this as the screen its error alert returns to.
			lastScreen = d;

			if ((c == exitCommand)) {

				// With a model, Exit on the account form shows the terms again instead of
				// quitting.
				if (d == accountForm) {
					if (gpsClient == null) {
						exitApp();
					} else {
						showTerms();
					}
				} else if (d == aboutForm) {
					// Clears the about form and sets no current screen; the MIDlet is not
					// destroyed.
					aboutForm.deleteAll();
					display.setCurrent(null);
				}

			} else if (c == settingsCommand) {
				Log.sync();
				display.setCurrent(settingsForm);
				// Reloads the fields from the model, dropping any unsaved edits.
				phoneNumberField.setString(gpsClient.phoneNumber);
				phoneNameField.setString(gpsClient.phoneName);
				accountIdField.setString(gpsClient.accountId);
				userNameField.setString(gpsClient.userName);

				refreshRateField.setString("" + gpsClient.refreshRate);
				distanceField.setString("" + gpsClient.distance);

			} else if ((c == saveCommand)) {
				Log.sync();
				if (d == settingsForm) {
					// The account ID must be exactly 12 characters. The other fields only need to
					// be non-empty.
					if (accountIdField.getString().length() != 12) {
						String error = "Account is invalid,\nplease try again.";

						String vErr = "Validation Errors";

						// The message gets a leading space and a trailing period, e.g. " Account
						// is invalid,\nplease try again..".
						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					if (userNameField.getString().length() == 0) {
						String error = "Username is invalid,\nplease try again.";

						String vErr = "Validation Errors";

						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					if (phoneNumberField.getString().length() == 0) {
						String error = "Device phone number is invalid,\nplease try again.";

						String vErr = "Validation Errors";

						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					if (phoneNameField.getString().length() == 0) {
						String error = "Phone name is invalid,\nplease try again.";

						String vErr = "Validation Errors";

						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					if (refreshRateField.getString().length() == 0) {
						String error = "Device refresh rate is zero\n,"
								+ "valid value is greater than 60,\nplease try again.";

						String vErr = "Validation Errors";

						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					if (distanceField.getString().length() == 0) {
						String error = "GPS distance filter is zero,\nvalid value is greater than 100,\nplease try again.";

						String vErr = "Validation Errors";

						showAlert(d, vErr, ' ' + error + '.',
								true);

						return;
					}

					// The string fields are stored first. If parseInt then throws on non-numeric
					// text, the catch only logs it and the model keeps those new strings.
					gpsClient.phoneNumber = phoneNumberField.getString();
					gpsClient.phoneName = phoneNameField.getString();
					gpsClient.accountId = accountIdField.getString();
					gpsClient.userName = userNameField.getString();
					gpsClient.refreshRate = Integer.parseInt(refreshRateField.getString());
					gpsClient.distance = Integer.parseInt(distanceField.getString());

					// With Back and Exit removed, the user stays on the account form until
					// setStatus adds one back.
					accountForm.removeCommand(backCommand);
					accountForm.removeCommand(exitCommand);

					display.setCurrent(accountForm);

					// A separate thread keeps the network check from blocking commandAction.
					new AccountValidationThread(this).start();
				}

			} else if ((c == backCommand)) {

				if (d == settingsForm) {
					display.setCurrent(aboutForm);
				}
				if (d == accountForm) {
					display.setCurrent(settingsForm);
				}

			}
		} catch (Exception e) {
			Log.warn("OmniRunner", "commandAction cmd: " + c.getLabel()
					+ ", Error: " + e);
		}

	}

	/**
	 * An activated model with accepted terms keeps running in the background. Otherwise the
	 * locator is stopped and the MIDlet destroyed.
	 */
	private void exitApp() {
		Log.info("OmniRunner", "exit...");
		try {
			if (gpsClient != null && gpsClient.termsAccepted && gpsClient.activated) {

				aboutForm.deleteAll();
				display.setCurrent(null);

			} else {
				if (gpsClient != null)
					gpsClient.locator.stop();
				
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			Log.warn("OmniRunner", "exit - " + e);
		}
	}

	/**
	 * Closing the account screen follows the same path as exiting.
	 */
	public final void onScreenClosed(Displayable d) {
		if (d == accountForm)
			exitApp();
	}

	/**
	 * Every call marks the terms accepted and saves the config; this throws when gpsClient is
	 * null.
	 */
	public final void showScreen(Displayable d) {
		gpsClient.termsAccepted = true;
		gpsClient.configStore.save();
		display.setCurrent(d);
	}

	public final Display getDisplay() {
		return display;
	}

	public final Displayable getSavedScreen() {
		return savedScreen;
	}

	/**
	 * true adds Exit. false adds Back, but only when a model exists.
	 */
	public final void setStatus(boolean status, String message) {
		statusItem.setText(message);

		if (status) {
			accountForm.addCommand(this.exitCommand);
		} else {
			if (gpsClient != null)
				accountForm.addCommand(this.backCommand);
		}
	}

	/**
	 * Shows an error alert that stays until dismissed, then returns to the
	 * given screen.
	 */
	private void showAlert(Displayable d, String title, String message,
			boolean error) {
		Alert a = new Alert(title, message, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a, d);
	}
}
