package com.soltavex.j2me;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class SensorChoiceListener implements ItemStateListener {

	private TrackerMidlet screen;

	SensorChoiceListener(TrackerMidlet parent) {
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
		// Other items must be ChoiceGroups. Indexes 2 to 4 add one item to the placemark search
		// form.
		if (item == screen.categoriesGroup) {
			return;
		} else if (item == screen.nearField) {
			return;
		} else if (item == screen.devicesGroup) {
			return;
		} else if (item == screen.favoritePlacesGroup) {
			return;
		}

		ChoiceGroup cgroup = (ChoiceGroup) item;
		TrackerMidlet.setLastIndex(screen, cgroup.getSelectedIndex());
		screen.resetForms();
		switch (TrackerMidlet.getLastIndex(screen)) {
		case 2:
			TrackerMidlet.placemarkSearchFormOf(screen).append(screen.nearField);
			break;
		case 3:
			TrackerMidlet.placemarkSearchFormOf(screen).append(screen.devicesGroup);
			break;
		case 4:
			TrackerMidlet.placemarkSearchFormOf(screen).append(screen.favoritePlacesGroup);
			break;
		}
	}
}
