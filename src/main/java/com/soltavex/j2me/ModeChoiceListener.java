package com.soltavex.j2me;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ModeChoiceListener implements ItemStateListener {

	private TrackerMidlet screen;

	ModeChoiceListener(TrackerMidlet parent) {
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
		// Unlike the other listeners, this resets the forms before storing the index.
		if (item == screen.nearField) {
			return;
		} else if (item == screen.devicesGroup) {
			return;
		} else if (item == screen.favoritePlacesGroup) {
			return;
		} else if (item == screen.methodGroup) {
			return;
		}

		// Any other item must be a ChoiceGroup. Indexes 2 to 4 add one item to the directions
		// form.
		ChoiceGroup cgroup = (ChoiceGroup) item;
		screen.resetForms();
		TrackerMidlet.setLastIndex(screen, cgroup.getSelectedIndex());		
		switch (TrackerMidlet.getLastIndex(screen)) {
		case 2:
			TrackerMidlet.directionsFormOf(screen).append(screen.nearField);
			break;
		case 3:
			TrackerMidlet.directionsFormOf(screen).append(screen.devicesGroup);
			break;
		case 4:
			TrackerMidlet.directionsFormOf(screen).append(screen.favoritePlacesGroup);
			break;
		}
	}
}
