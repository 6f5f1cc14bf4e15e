package com.soltavex.j2me;

import unnamed.DateUtil;
import unnamed.GpsClient;

final class RegistrationThread extends Thread {

	private TrackerMidlet screen;

	RegistrationThread(TrackerMidlet parent) {
		screen = parent;
	}

	public final void run() {

		GpsClient appModel = screen.appModel;
		String fname = screen.firstNameField.getString();
		String lname = screen.lastNameField.getString();
		String email = screen.emailField.getString();
		String pass = screen.passwordField.getString();
		String mobile = screen.mobileField.getString();
		String addr = screen.accountAddressField.getString();
		String city = screen.accountCityField.getString();
		String state = screen.accountStateField.getString();
		String zip = screen.postalCodeField.getString();
		String country = screen.countryField.getString();

		String url = "http://www.tracker.example/gTraker"
				+ "/register?cmd=register" + "&fname="
				+ DateUtil.encode(fname) + "&lname=" + DateUtil.escape(lname) + "&email="
				+ email + "&pass=" + DateUtil.escape(pass) + "&phone=" + mobile
				+ "&addr=" + DateUtil.escape(addr) + "&city=" + DateUtil.escape(city)
				+ "&st=" + DateUtil.escape(state) + "&zip=" + DateUtil.escape(zip) + "&co="
				+ DateUtil.escape(country);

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
