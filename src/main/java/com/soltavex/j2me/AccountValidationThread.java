package com.soltavex.j2me;

final class AccountValidationThread extends Thread {

	private AppController controller;

	AccountValidationThread(AppController parent) {
		controller = parent;
	}

	public final void run() {
		// Runs off the UI thread; a failed check shows an alert that returns to lastScreen.
		if (!controller.gpsClient.validateAccount()) {
			
			controller.gpsClient.showAlert(controller.lastScreen,
							"Account Validation Errors",
							"Validating Service is not available.\nPlease try again later.",
							true);
		}
	}
}
