package com.soltavex.j2me;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class AlertChoiceListener implements ItemStateListener {

	private TrackerMidlet screen;

	AlertChoiceListener(TrackerMidlet parent) {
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
		// Changes to these items are ignored, so only the mode choice rearranges the business
		// search form.
		if (item == this.screen.businessNameField) {
			return;
		} else if (item == screen.nearField) {
			return;
		} else if (item == screen.devicesGroup) {
			return;
		} else if (item == this.screen.favoritePlacesGroup) {
			return;
		}

		// Any item not filtered out above must be a ChoiceGroup, or this cast throws.
		ChoiceGroup cgroup = (ChoiceGroup) item;
		TrackerMidlet.setLastIndex(screen, cgroup.getSelectedIndex());
		this.screen.resetForms();
		// After resetForms, indexes 2, 3 and 4 each add one extra item; any other index leaves the
		// form reset.
		switch (TrackerMidlet.getLastIndex(screen)) {
		case 2:
			TrackerMidlet.businessSearchFormOf(screen).append(this.screen.nearField);
			break;
		case 3:
			TrackerMidlet.businessSearchFormOf(screen).append(this.screen.devicesGroup);
			break;
		case 4:
			TrackerMidlet.businessSearchFormOf(screen).append(this.screen.favoritePlacesGroup);
			break;
		}
	}
}
