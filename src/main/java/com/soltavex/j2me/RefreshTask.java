package com.soltavex.j2me;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	/**
	 * Constructor.
	 * 
	 * @param controller
	 */
	RefreshTask(AppController controller) {
	}

	/**
	 * Method to handle timeout events.
	 */
	public final void run() {
	}
}
