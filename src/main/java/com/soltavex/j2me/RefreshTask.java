package com.soltavex.j2me;

import java.util.TimerTask;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.AppModel;

final class RefreshTask extends TimerTask {
	private AppController controller;
	private QualifiedCoordinates reported;
	private long reportedAt;

	/**
	 * Constructor.
	 * 
	 * @param controller
	 */
	RefreshTask(AppController controller) {
		this.controller = controller;
	}

	/**
	 * Method to handle timeout events: once the phone is activated and the terms are accepted,
	 * reports the latest fix when the refresh rate has passed or the phone moved the distance.
	 */
	public final void run() {
		// Scheduled only when gpsClient is non-null, so model is not checked here.
		AppModel model = controller.gpsClient;
		Location fix = model.getLocation();
		if (fix == null || !model.activated || !model.termsAccepted) {
			return;
		}
		QualifiedCoordinates c = fix.getQualifiedCoordinates();
		long now = System.currentTimeMillis();
		// Reports on the first fix, after refreshRate seconds (60 gives 60000 ms), or after moving
		// distance meters.
		if (reported == null || now - reportedAt >= model.refreshRate * 1000L
				|| c.distance(reported) >= model.distance) {
			reported = c;
			reportedAt = now;
			// Sent as "latitude,longitude,altitude,horizontalAccuracy".
			model.updatePosition(c.getLatitude() + "," + c.getLongitude() + ","
					+ c.getAltitude() + "," + c.getHorizontalAccuracy());
		}
	}
}
