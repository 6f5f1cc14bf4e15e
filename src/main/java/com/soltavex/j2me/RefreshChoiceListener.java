package com.soltavex.j2me;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class RefreshChoiceListener implements ItemStateListener {

	private TrackerMidlet screen;

	RefreshChoiceListener(TrackerMidlet parent) {
		screen = parent;
	}

	/**
	 * Called when a user interaction with an <code>Item</code> has resulted in
	 * a state change that should be reflected in the application's state.
	 * 
	 * @param item
	 *            the item that was changed
	 */
	public final void itemStateChanged(Item item) {
		// Any change to an item this listens to stores index 8, whatever the item or its
		// selection.
		TrackerMidlet.setLastIndex(this.screen, 8);
	}
}
