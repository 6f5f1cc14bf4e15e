package com.soltavex.j2me;

final class ValidationThread extends Thread {

	private TrackerMidlet screen;

	ValidationThread(TrackerMidlet parent) {
		screen = parent;
	}

	public final void run() {
		// Runs off the UI thread; a failure shows an alert over currentScreen.
		if (!screen.appModel.validateAccount()) {
			String validateErrorsTitle = screen
					.getString(185,
							"Validation Errors");

			screen.appModel
					.showAlert(
							screen.currentScreen,
							validateErrorsTitle,
							"Validating Service is not available.\nPlease try again later.",
							true);
		}
	}
}
