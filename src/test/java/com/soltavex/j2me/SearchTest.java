/*
 * Drives an emulated phone through the search menu, business and category searches, favourites,
 * directions, forecasts and traffic, and checks the lists and map state each request leaves.
 * Before each test a tracker is activated under one phone number, and its screens and fields are
 * reached by name through the Phone helper. The results list is fetched once and reused, because
 * later searches refill that same list. Replies arrive asynchronously, so each step presses a
 * command and then polls with Phone.until, or waits for a screen, before asserting. Coordinates
 * are compared in millionths of a degree.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.DialogMenu;
import unnamed.FavoritePlace;
import unnamed.GeoPoint;
import unnamed.Marker;

/**
 * Searches, favourites, directions, weather and traffic.
 */
public class SearchTest {
	/**
	 * Reassigned from the new MIDlet after each Phone.restart, as are midlet and any list read
	 * through it.
	 */
	private TrackerMidlet tracker;
	private MIDlet midlet;
	/**
	 * One list instance that every search refills, which lets the lambdas below poll its size.
	 */
	private List results;

	@BeforeClass
	public static void service() throws Exception {
		// Runs once for the class, before any @Before, so the property is already set when the
		// first tracker starts.
		Phone.startService();
		// this phone stands at Laguna Town Hall
		System.setProperty("gtraker.gps", "38.4253,-121.4239");
	}

	@Before
	public void start() throws Exception {
		tracker = Phone.activatedTracker("5550500");
		midlet = MIDletBridge.getCurrentMIDlet();
		results = Phone.get(tracker, "businessList");
	}

	/** Picks an entry of a choice group as the user does, which tells the form's listener. */
	private void pick(String form, String group, int index) {
		ChoiceGroup choice = Phone.get(tracker, group);
		choice.setSelectedIndex(index, true);
		// In MIDP, setting a selection from code doesn't notify the ItemStateListener, so the
		// form's listener is read from its field and called by hand; a form with no listener is
		// left alone.
		javax.microedition.lcdui.ItemStateListener listener = Phone.get(Phone.get(tracker, form), "itemStateListener");
		if (listener != null)
			listener.itemStateChanged(choice);
	}

	private void openSearch(int item) throws InterruptedException {
		List menu = Phone.get(tracker, "searchMenuList");
		menu.setSelectedIndex(item, true);
		tracker.commandAction(List.SELECT_COMMAND, menu);
		// Indexed by menu position, so item must be 0 to 4; entry 4 opens the result list itself
		// rather than a form.
		String[] screens = { "findAddressForm", "businessSearchForm", "placemarkSearchForm", "getDirectionsForm",
				"businessList" };
		Phone.await(midlet, Phone.get(tracker, screens[item]));
	}

	private void businessSearch(String name, int near) throws Exception {
		openSearch(1);
		Phone.fill(tracker, "businessNameField", name);
		pick("businessSearchForm", "businessNearGroup", near);
	}

	@Test
	public void businessAndCategorySearchListNearestFirst() throws Exception {
		openSearch(1);
		// Submitting the empty form must raise the invalid-input alert instead of searching.
		Phone.press(tracker, "searchSubmitCommand", "businessSearchForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid input"));

		businessSearch("restaurant", 0);
		Phone.press(tracker, "searchSubmitCommand", "businessSearchForm");
		Phone.await(midlet, results);
		Phone.until("two restaurants", () -> results.size() == 2);
		assertEquals("Elk Grove Pizza Restaurant", results.getString(0));
		// After a business search the model records search mode 4; the directions and traffic
		// tests check 5 and 7 the same way.
		assertEquals(4, tracker.appModel.searchMode);

		businessSearch("museum", 2);
		Form form = Phone.get(tracker, "businessSearchForm");
		// Picking near option 2 made the listener append nearField as the form's last item, which
		// is filled before submitting.
		assertEquals(Phone.get(tracker, "nearField"), form.get(form.size() - 1));
		Phone.fill(tracker, "nearField", "Old Sacramento");
		Phone.press(tracker, "searchSubmitCommand", "businessSearchForm");
		Phone.until("the museum", () -> results.size() == 1);
		assertEquals("California State Railroad Museum", results.getString(0));

		openSearch(2);
		ChoiceGroup categories = Phone.get(tracker, "categoriesGroup");
		// Category entry 15 yields the single post office.
		categories.setSelectedIndex(15, true);
		Phone.press(tracker, "searchSubmitCommand", "placemarkSearchForm");
		Phone.until("the post office", () -> results.size() == 1);
		assertEquals("Elk Grove Post Office", results.getString(0));

		// Back on the map, menu entry 4 opens the result list directly, with the last results
		// still in it.
		Phone.dismiss(midlet, tracker.mapCanvas);
		openSearch(4);
		Phone.await(midlet, results);
	}

	@Test
	public void findAddressCentresTheMapOnIt() throws Exception {
		openSearch(0);
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		assertTrue(Phone.awaitAlert(midlet).contains("Invalid input"));
		// Coordinates typed as lat,lon centre the map without a result list: 38.5 degrees is
		// 38500000 millionths, matched within 3000.
		Phone.fill(tracker, "findAddressField", "38.5,-121.5");
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		Phone.until("the point", () -> Math.abs(tracker.mapCanvas.mapController.getCenterCoords().lat - 38500000) < 3000);
		// A place name goes through the search service instead, which fills the results and
		// centres the map on the single hit.
		Phone.fill(tracker, "findAddressField", "capitol");
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		Phone.until("the Capitol", () -> results.size() == 1);
		assertEquals("California State Capitol", results.getString(0));
		GeoPoint centre = tracker.mapCanvas.mapController.getCenterCoords();
		assertEquals(38576600, centre.lat, 3000);
		assertEquals(-121493400, centre.lon, 3000);
	}

	@Test
	public void favouritesAreAddedEditedDeletedAndKept() throws Exception {
		businessSearch("library", 1);
		Phone.press(tracker, "searchSubmitCommand", "businessSearchForm");
		Phone.until("the library", () -> results.size() == 1);
		// Saving from the result list prefills the favourite form with the result's name and city.
		Phone.press(tracker, "saveFavoriteCommand", "businessList");
		Form save = Phone.get(tracker, "saveFavoriteForm");
		Phone.await(midlet, save);
		assertEquals("Elk Grove Library", ((TextField) Phone.get(tracker, "favNameField")).getString());
		assertEquals("Elk Grove", ((TextField) Phone.get(tracker, "favCityField")).getString());
		Phone.press(tracker, "saveCommand", "saveFavoriteForm");
		List favorites = Phone.get(tracker, "favoriteList");
		// The save lands in the favourite list, and the model holds a marker at the library's
		// point, 38.408,-121.371.
		assertEquals(1, favorites.size());
		Marker library = (Marker) tracker.appModel.favoriteMarkers.elementAt(0);
		assertEquals(38408000, library.location.lat, 3000);
		assertEquals(-121371000, library.location.lon, 3000);

		// a found place saved from its marker's popup; after Clear Map a tap finds its favourite,
		// whose popup edits and deletes it and not the list's selection
		openSearch(0);
		Phone.fill(tracker, "findAddressField", "Elk Grove Regional Park");
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		Phone.until("the park", () -> results.size() == 1);
		Phone.dismiss(midlet, tracker.mapCanvas);
		// The search centred the map on the park, so its marker sits at the canvas centre.
		Phone.tapMarker(tracker.mapCanvas, tracker.mapCanvas.getWidth() / 2, tracker.mapCanvas.getHeight() / 2, 4, 0);
		Phone.press(tracker, "saveCommand", "saveFavoriteForm");
		Phone.press(tracker, "clearMapCommand", "mapCanvas");
		favorites.setSelectedIndex(0, true);
		// The park was the second favourite saved, so it is at index 1.
		Marker park = (Marker) tracker.appModel.favoriteMarkers.elementAt(1);
		Phone.paint(tracker.mapCanvas);
		// in the lower half of its box, which the found marker's box, 16 pixels below, overlaps
		int x = Phone.get(park, "left"), y = (int) Phone.get(park, "top") + 8;
		Phone.tapMarker(tracker.mapCanvas, x, y, 3, 0);
		assertEquals("Elk Grove Regional Park", ((TextField) Phone.get(tracker, "editNameField")).getString());
		// with the park under the list's cursor, the library's popup Delete deletes the library
		favorites.setSelectedIndex(0, true);
		// Showing index 0 centres the map on the library, so the centre tap below lands on the
		// library's marker.
		Phone.press(tracker, "mapDisplayCommand", "favoriteList");
		favorites.setSelectedIndex(1, true);
		x = tracker.mapCanvas.getWidth() / 2;
		y = tracker.mapCanvas.getHeight() / 2;
		Phone.tapMarker(tracker.mapCanvas, x, y, 3, 1);
		DialogMenu confirm = Phone.get(tracker, "confirmDialog");
		// The dialog's first command confirms the deletion; the second, used further down, cancels
		// it and leaves the list as it was.
		confirm.commandAction(Phone.get(confirm, "first"), confirm.screen);
		assertEquals("Elk Grove Regional Park", favorites.getString(0));
		assertEquals(1, favorites.size());
		// the park's marker, now the first, edits the park and forecasts there
		Phone.press(tracker, "mapDisplayCommand", "favoriteList");
		Phone.tapMarker(tracker.mapCanvas, x, y, 3, 0);
		assertEquals("Elk Grove Regional Park", ((TextField) Phone.get(tracker, "editNameField")).getString());
		Phone.dismiss(midlet, tracker.mapCanvas);
		Phone.tapMarker(tracker.mapCanvas, x, y, 3, 7);
		List forecast = Phone.get(tracker, "forecastList");
		Phone.await(midlet, forecast);
		// The forecast reached from the marker holds only the five day rows.
		Phone.until("the five days", () -> forecast.size() == 5);
		// the same forecast as the list's Weather Forecast for the park gives, after its address
		String today = forecast.getString(0);
		Phone.press(tracker, "weatherForecastCommand", "favoriteList");
		// The list's Weather Forecast puts two rows before the days, so its seven rows have today
		// at index 2.
		Phone.until("the list's forecast", () -> forecast.size() == 7);
		assertEquals(today, forecast.getString(2));

		// The restart reloads the favourites from storage; the tracker and the lists must then be
		// read again from the new MIDlet.
		midlet = Phone.restart();
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, tracker.mapCanvas);
		favorites = Phone.get(tracker, "favoriteList");
		assertEquals("Elk Grove Regional Park", favorites.getString(0));
		FavoritePlace kept = (FavoritePlace) tracker.appModel.favorites.elementAt(0);
		// The saved address survives the restart along with the name.
		assertEquals("9950 Elk Grove Florin Rd", kept.address.address);

		favorites.setSelectedIndex(0, true);
		Phone.press(tracker, "mapDisplayCommand", "favoriteList");
		// at the zoom-4 tile the favourite keeps, a few hundred metres from the park's own point
		assertEquals(38402800, tracker.mapCanvas.mapController.getCenterCoords().lat, 5000);
		// its marker on the map: the popup's Favorite List
		Phone.tapMarker(tracker.mapCanvas, x, y, 3, 2);
		Phone.await(midlet, favorites);
		Phone.press(tracker, "editCommand", "favoriteList");
		Phone.fill(tracker, "editNameField", "Park");
		Phone.press(tracker, "saveCommand", "editFavoriteForm");
		assertEquals("Park", favorites.getString(0));
		// Renaming keeps the stored tile position.
		assertEquals(kept.tileY, ((FavoritePlace) tracker.appModel.favorites.elementAt(0)).tileY);

		Phone.press(tracker, "deleteCommand", "favoriteList");
		confirm = Phone.get(tracker, "confirmDialog");
		Phone.await(midlet, confirm.screen);
		confirm.commandAction(Phone.get(confirm, "second"), confirm.screen);
		Phone.await(midlet, favorites);
		assertEquals(1, favorites.size());
		Phone.press(tracker, "deleteCommand", "favoriteList");
		confirm.commandAction(Phone.get(confirm, "first"), confirm.screen);
		assertEquals(0, favorites.size());
		midlet = Phone.restart();
		tracker = Phone.get(midlet, "screen");
		Phone.await(midlet, tracker.mapCanvas);
		// The deletion was stored, so the restarted MIDlet finds no favourites.
		assertEquals(0, tracker.appModel.favorites.size());
	}

	@Test
	public void directionsFromTheSearchMenuByEachSource() throws Exception {
		List steps = Phone.get(tracker, "directionsList");
		openSearch(3);
		// The destination group is labelled To before any choice is made.
		assertEquals("To", ((ChoiceGroup) Phone.get(tracker, "toSourceGroup")).getLabel());
		// from my location to an address, walking
		pick("getDirectionsForm", "fromSourceGroup", 0);
		// Destination option 2 takes the address typed into toAddressField.
		pick("getDirectionsForm", "toSourceGroup", 2);
		Phone.fill(tracker, "toAddressField", "Elk Grove City Hall");
		((ChoiceGroup) Phone.get(tracker, "getDirectionsMethodGroup")).setSelectedIndex(4, true);
		// The start point is the model's location, so the test waits until it is known.
		Phone.until("a GPS fix", () -> tracker.appModel.getLocation() != null);
		Phone.press(tracker, "getDirectionsCommand", "getDirectionsForm");
		Phone.await(midlet, steps);
		// Three rows: the start, one leg and the arrival.
		Phone.until("the steps", () -> steps.size() == 3);
		// The start row shows the fixed GPS point with five decimals, so 38.4253 reads 38.42530.
		assertEquals("Start at 38.42530,-121.42390", steps.getString(0));
		assertTrue(steps.getString(2), steps.getString(2).endsWith("arrive at Elk Grove City Hall"));
		assertEquals(5, tracker.appModel.searchMode);
		String walking = steps.getString(1);

		// from the map centre, by car: the same way, faster
		tracker.mapCanvas.mapController.centerOn(new GeoPoint(-121423900, 38425300), 4);
		pick("getDirectionsForm", "fromSourceGroup", 1);
		((ChoiceGroup) Phone.get(tracker, "getDirectionsMethodGroup")).setSelectedIndex(0, true);
		Phone.press(tracker, "getDirectionsCommand", "getDirectionsForm");
		Phone.until("the steps by car", () -> steps.size() == 3 && !steps.getString(1).equals(walking));
		// Walking took 31 minutes for 1.5 miles; the car row differs only in its time and its
		// tenths of a mile.
		assertEquals("1. Head E 1.5 mi, 31 min", walking);
		// the map centre is the place to a pixel
		assertTrue(steps.getString(1), steps.getString(1).matches("1\\. Head E 1\\.\\d mi, 3 min"));
		// the start's marker on the map: its popup's Direction List
		Phone.paint(tracker.mapCanvas);
		// The first directions marker is the start, and its box gives the point to tap.
		Marker start = (Marker) tracker.appModel.directionsResults.elementAt(0);
		Phone.tapMarker(tracker.mapCanvas, Phone.get(start, "left"), Phone.get(start, "top"), 5, 0);
		Phone.await(midlet, steps);
		Phone.press(tracker, "backCommand", "directionsList");
		Phone.await(midlet, (Form) Phone.get(tracker, "getDirectionsForm"));

		// to a place that the service can't find: no steps, and the map still paints
		Phone.fill(tracker, "toAddressField", "Atlantis");
		Phone.press(tracker, "getDirectionsCommand", "getDirectionsForm");
		Phone.await(midlet, steps);
		// Waits for every pending reply before asserting, because the list is also empty before
		// the answer arrives.
		Phone.awaitReplies();
		assertEquals(0, steps.size());
		Phone.paint(tracker.mapCanvas);
	}

	@Test
	public void directionsToAResultFromAnAddressAndWeatherAndTrafficThere() throws Exception {
		businessSearch("hospital", 1);
		Phone.press(tracker, "searchSubmitCommand", "businessSearchForm");
		// Near option 1 returns three hospitals, and the first is selected for the commands below.
		Phone.until("three hospitals", () -> results.size() == 3);
		results.setSelectedIndex(0, true);
		Phone.press(tracker, "weatherForecastCommand", "businessList");
		List forecast = Phone.get(tracker, "forecastList");
		Phone.await(midlet, forecast);
		// Seven rows: the hospital's address first, then one more row, then the five days, so
		// today is row 2 and ends in F.
		Phone.until("the five days", () -> forecast.size() == 7);
		assertEquals("7500 Hospital Dr", forecast.getString(0));
		assertTrue(forecast.getString(2), forecast.getString(2).startsWith("Today: ") && forecast.getString(2).endsWith("F"));

		Phone.press(tracker, "trafficAccidentsCommand", "businessList");
		Phone.await(midlet, tracker.mapCanvas);
		// Traffic returns to the map and fills the traffic list once the reply comes.
		Phone.until("an incident", () -> ((List) Phone.get(tracker, "trafficList")).size() > 0);
		assertEquals(7, tracker.appModel.searchMode);

		// Directions to here, from an address typed in the form's near field
		Phone.press(tracker, "directionsToHereCommand", "businessList");
		Form form = Phone.get(tracker, "directionsForm");
		Phone.await(midlet, form);
		// Source option 2 appends nearField to this form too, as in the business search.
		pick("directionsForm", "directionsSourceGroup", 2);
		assertEquals(Phone.get(tracker, "nearField"), form.get(form.size() - 1));
		Phone.fill(tracker, "nearField", "Laguna Town Hall");
		Phone.press(tracker, "getDirectionsCommand", "directionsForm");
		List steps = Phone.get(tracker, "directionsList");
		Phone.until("the steps", () -> steps.size() > 1);
		// The start is named after the typed address, and the end is the hospital's point,
		// 38.4727,-121.4316, shown to five decimals.
		assertEquals("Start at Laguna Town Hall", steps.getString(0));
		assertTrue(steps.getString(steps.size() - 1).contains("arrive at 38.47270,-121.43160"));
	}
}
