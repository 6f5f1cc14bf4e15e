package com.soltavex.j2me;

import unnamed.DateUtil;
import unnamed.AppModel;
import unnamed.UrlEncoder;

final class RegistrationThread extends Thread {

	private TrackerMidlet screen;

	RegistrationThread(TrackerMidlet parent) {
		screen = parent;
	}

	/**
	 * Reads the form fields on this thread and sends one request; only a failed send shows an
	 * alert.
	 */
	public final void run() {

		AppModel appModel = screen.appModel;
		String fname = screen.firstNameField.getString();
		String lname = screen.lastNameField.getString();
		String email = screen.emailField.getString();
		String pass = screen.passwordField.getString();
		String mobile = screen.mobileField.getString();
		String addr = screen.accountAddressField.getString();
		String city = screen.accountCityField.getString();
		String state = screen.accountStateField.getString();
		String zip = screen.postalCodeField.getString();
		String country = screen.accountCountryField.getString();

		// Email goes through UrlEncoder and the phone number is appended as typed. Every other
		// field goes through DateUtil.urlEncode.
		String url = "http://www.tracker.example/gTraker"
				+ "/register?cmd=register" + "&fname="
				+ DateUtil.urlEncode(fname) + "&lname=" + DateUtil.urlEncode(lname) + "&email="
				+ UrlEncoder.encode(email) + "&pass=" + DateUtil.urlEncode(pass) + "&phone=" + mobile
				+ "&addr=" + DateUtil.urlEncode(addr) + "&city=" + DateUtil.urlEncode(city)
				+ "&st=" + DateUtil.urlEncode(state) + "&zip=" + DateUtil.urlEncode(zip) + "&co="
				+ DateUtil.urlEncode(country);

		if (!appModel.sendRequest(url)) {
			String regErrorsTitle = screen.getString(
					185,
					"Registeration Errors");

			screen.appModel.showAlert(screen.currentScreen, regErrorsTitle,
					"Registeration Service is not available.\nPlease try again later.",
					true);
		}
	}
}
