/*
 * Exercises the settings screens, the language switch, the help topics and exit on an emulated
 * phone, and checks that each saved value is still there after the MIDlet restarts. Each test
 * activates a tracker for one phone number, opens settings from the map canvas and picks a list
 * entry, which openSetting maps to its form. A restart builds a new MIDlet and tracker, so restart
 * reassigns both and waits for the map before any further lookup. A screen's commands are read
 * through reflection to check which ones a form carries.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings, languages, help, about and exit.
 */
public class SettingsTest {
	private TrackerMidlet tracker;
	private MIDlet midlet;

	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
	}

	@Before
	public void start() throws Exception {
		tracker = Phone.activatedTracker("5550600");
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private void openSetting(int index) throws InterruptedException {
		Phone.press(tracker, "settingsCommand", "mapCanvas");
		List settings = Phone.get(tracker, "settingsList");
		settings.setSelectedIndex(index, true);
		tracker.commandAction(List.SELECT_COMMAND, settings);
		// Indexed by position in the settings list, so index must be 0 to 4.
		String[] screens = { "accountForm", "mapSettingsForm", "gpsSettingsForm", "languageList",
				"trackingSettingsForm" };
		Phone.await(midlet, Phone.get(tracker, screens[index]));
	}

	private static Vector<?> commands(Displayable d) throws Exception {
		// getCommands can't be reached from outside Displayable, so it is looked up by reflection
		// and made accessible.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	/**
	 * A restart replaces both the MIDlet and its tracker, so both fields are refreshed before the
	 * map is awaited.
	 */
	private void restart() throws Exception {
		midlet = Phone.restart();
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, tracker.mapCanvas);
	}

	@Test
	public void accountOfARegisteredUserHasBackForRegister() throws Exception {
		openSetting(0);
		Form account = Phone.get(tracker, "accountForm");
		Phone.await(midlet, account);
		// A registered user's account form offers Back and no Register.
		assertTrue(commands(account).contains(Phone.get(tracker, "backCommand")));
		assertFalse(commands(account).contains(Phone.get(tracker, "registerCommand")));
		Phone.press(tracker, "backCommand", "accountForm");
		Phone.await(midlet, (List) Phone.get(tracker, "settingsList"));
	}

	@Test
	public void gpsSettingsAreCheckedCopiedAndKept() throws Exception {
		openSetting(2);
		// An empty refresh rate counts as zero and is refused with an alert.
		Phone.fill(tracker, "refreshRateField", "");
		Phone.press(tracker, "saveCommand", "gpsSettingsForm");
		assertTrue(Phone.awaitAlert(midlet).contains("refresh rate is zero"));
		Phone.dismiss(midlet, (Form) Phone.get(tracker, "gpsSettingsForm"));
		// Fields are filled as name and value pairs; a valid rate with an empty distance reaches
		// the second check.
		Phone.fill(tracker, "refreshRateField", "120", "distanceField", "");
		Phone.press(tracker, "saveCommand", "gpsSettingsForm");
		assertTrue(Phone.awaitAlert(midlet).contains("distance filter is zero"));
		Phone.fill(tracker, "distanceField", "250");
		// Both values are valid, so this save goes through.
		Phone.press(tracker, "saveCommand", "gpsSettingsForm");

		openSetting(4);
		Phone.fill(tracker, "trackRefreshField", "");
		Phone.press(tracker, "saveCommand", "trackingSettingsForm");
		// The failed tracking save leaves the GPS values saved above untouched, and the restart
		// below confirms them.
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid input"));
		restart();
		assertEquals(120, tracker.appModel.refreshRate);
		assertEquals(250, tracker.appModel.distance);
	}

	@Test
	public void mapSettingsShowTheSavedValuesAndSetTheForecastDays() throws Exception {
		openSetting(1);
		Form form = Phone.get(tracker, "mapSettingsForm");
		// The forecast days field is the form's last item.
		assertSame(Phone.get(tracker, "weatherDaysField"), form.get(form.size() - 1));
		// Virtual Earth, Metric, Celsius
		int[] picks = { 4, 1, 1 };
		String[] groups = { "mapTypeGroup", "measureGroup", "temperatureGroup" };
		for (int i = 0; i < groups.length; i++)
			((ChoiceGroup) Phone.get(tracker, groups[i])).setSelectedIndex(picks[i], true);
		Phone.fill(tracker, "weatherDaysField", "3");
		Phone.press(tracker, "saveCommand", "mapSettingsForm");

		restart();
		openSetting(1);
		for (int i = 0; i < groups.length; i++)
			assertEquals(groups[i], picks[i], ((ChoiceGroup) Phone.get(tracker, groups[i])).getSelectedIndex());
		// the forecast of a found place has the three days
		Phone.fill(tracker, "findAddressField", "Elk Grove City Hall");
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		Phone.until("the found place", () -> tracker.appModel.businessResults.size() == 1);
		// After row 0's result action, all replies are awaited, and the forecast list must then
		// hold exactly the three days set above.
		tracker.onSearchResultAction(6, 0);
		List forecast = Phone.get(tracker, "forecastList");
		Phone.awaitReplies();
		assertEquals(3, forecast.size());
	}

	@Test
	public void languageRebuildsTheScreensAndIsKept() throws Exception {
		openSetting(3);
		List languages = Phone.get(tracker, "languageList");
		// Index 1 of the language list is Spanish.
		assertEquals("Español", languages.getString(1));
		Displayable oldMap = tracker.mapCanvas;
		languages.setSelectedIndex(1, true);
		Phone.press(tracker, "saveCommand", "languageList");
		// Saving a language rebuilds the screens, so the map canvas is a new object and every
		// later lookup must go through tracker again.
		assertNotSame(oldMap, tracker.mapCanvas);
		Phone.await(midlet, tracker.mapCanvas);
		assertEquals("Mi cuenta", ((List) Phone.get(tracker, "settingsList")).getString(0));
		assertEquals("Salir", ((Command) Phone.get(tracker, "exitCommand")).getLabel());
		assertTrue(((StringItem) Phone.get(tracker, "deviceHelpItem")).getText().startsWith("Dispositivos muestra"));
		// About has its text and Back, in the new language
		List help = Phone.get(tracker, "helpList");
		Phone.press(tracker, "helpCommand", "mapCanvas");
		help.setSelectedIndex(7, true);
		tracker.commandAction(List.SELECT_COMMAND, help);
		Form about = Phone.get(tracker, "aboutForm");
		Phone.await(midlet, about);
		assertEquals(2, about.size());
		assertEquals("Atrás", ((Command) commands(about).elementAt(0)).getLabel());

		restart();
		// The language index was stored, so the restarted MIDlet builds its menus in Spanish.
		assertEquals(1, tracker.appModel.languageIndex);
		assertEquals("Buscar dirección", ((List) Phone.get(tracker, "searchMenuList")).getString(0));
	}

	@Test
	public void helpTopicsAboutAndExit() throws Exception {
		List help = Phone.get(tracker, "helpList");
		String[] screens = { "helpForm", "fastKeysForm", "deviceHelpForm", "deviceHistoryHelpForm",
				"favoritePlacesHelpForm", "settingsHelpForm", "searchesHelpForm", "aboutForm" };
		for (int i = 0; i < screens.length; i++) {
			Phone.press(tracker, "helpCommand", "mapCanvas");
			help.setSelectedIndex(i, true);
			tracker.commandAction(List.SELECT_COMMAND, help);
			Form topic = Phone.get(tracker, screens[i]);
			Phone.await(midlet, topic);
			// Each topic's text is its last item; more than 40 characters shows that it was
			// filled.
			String text = ((StringItem) topic.get(topic.size() - 1)).getText();
			assertTrue(screens[i], text.length() > 40);
			Phone.press(tracker, "backCommand", screens[i]);
			Phone.await(midlet, help);
		}
		assertTrue(((StringItem) Phone.get(tracker, "helpTextItem")).getText().startsWith("gTraker shows the phones"));

		// Set on the model directly rather than through the form, to check that exiting stores the
		// model.
		tracker.appModel.weatherDays = 3;
		Phone.press(tracker, "exitCommand", "mapCanvas");
		// Exit ends this MIDlet, so the test waits until the bridge reports a different one before
		// restarting.
		Phone.until("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		restart();
		assertEquals(3, tracker.appModel.weatherDays);
	}
}
