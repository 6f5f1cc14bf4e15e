/*
 * Tests the tracker's device screens against positions that the tests report straight to the
 * service as if the phones' agents had sent them. Before each test, start() activates a tracker on
 * a fresh phone number. It reports one position for one phone and two positions for another, then
 * opens the device list and waits for both entries. Each test then walks from the list to details,
 * the map, tracking, a day's history or zones. Positions come back from the service in millionths
 * of a degree, so a report of 38.4300 reads as 38430000.
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Config;
import unnamed.Device;
import unnamed.GeoPoint;
import unnamed.Marker;

/**
 * The tracker's devices: list, details, map display, tracking, history and zones, from the positions
 * that the agents reported to the service.
 */
public class DevicesTest {
	/**
	 * Reset by start() before every test, because each test activates a new tracker.
	 */
	private TrackerMidlet tracker;
	private MIDlet midlet;
	private List devices;
	/** Phone numbers differ from test to test: the history asks for a phone of any account. */
	private static int phones = 5550300;
	/**
	 * Phone numbers of the two reporting devices, one and two above the tracker's own number.
	 */
	private String bob, eve;

	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
	}

	/** Reports a position as the agent of the phone does. */
	private void report(String phone, String name, double lat, double lon) throws Exception {
		// Fills the account and device query parameters from the arguments. The doubles print in
		// decimal, so 38.4253 is sent as "38.4253".
		Phone.get("datamgr?cmd=update&account=" + tracker.appModel.accountId + "&deviceID=" + phone + "&name="
				+ name + "&pos=" + lat + "," + lon + ",20,10&rate=60&dist=100");
	}

	@Before
	public void start() throws Exception {
		// phones is static, so its value persists across the instances JUnit creates for each
		// test. The first test gets 5550310, with devices 5550311 and 5550312, and the next gets
		// 5550320.
		tracker = Phone.activatedTracker(String.valueOf(phones += 10));
		midlet = MIDletBridge.getCurrentMIDlet();
		devices = Phone.get(tracker, "deviceList");
		bob = String.valueOf(phones + 1);
		eve = String.valueOf(phones + 2);
		report(bob, "Bob", 38.4253, -121.4239);
		// a name wider than the screen, with no comma and no space in its second half
		report(eve, "Evangeline+Featherstonehaugh-Montgomery", 38.5766, -121.4934);
		// A second report for the same phone, so the list still has two devices. This one moves
		// north and east, which the heading "NE" reflects.
		report(bob, "Bob", 38.4300, -121.4100);
		Phone.press(tracker, "devicesCommand", "mapCanvas");
		Phone.await(midlet, devices);
		// The list fills from a request on its own thread, so the test polls rather than reading
		// its size at once.
		Phone.until("two devices", () -> devices.size() == 2);
	}

	@Test
	public void listDetailsAndMapDisplay() throws Exception {
		assertEquals("Bob", devices.getString(0));
		// The latest of the two reports sets the latitude.
		Device device = (Device) tracker.appModel.devices.elementAt(0);
		assertEquals(38430000, device.latitude);
		assertEquals("Elk Grove", device.address.city);
		assertEquals("NE", device.heading);
		assertTrue(device.online);

		devices.setSelectedIndex(0, true);
		Phone.press(tracker, "detailsCommand", "deviceList");
		Phone.await(midlet, (Form) Phone.get(tracker, "deviceDetailsForm"));
		assertEquals(bob, ((StringItem) Phone.get(tracker, "detailDeviceId")).getText());
		// With two devices, previous from one leads to the other and next leads back.
		Phone.press(tracker, "previousCommand", "deviceDetailsForm");
		assertEquals(eve, ((StringItem) Phone.get(tracker, "detailDeviceId")).getText());
		Phone.press(tracker, "nextCommand", "deviceDetailsForm");
		assertEquals(bob, ((StringItem) Phone.get(tracker, "detailDeviceId")).getText());

		Phone.press(tracker, "mapDisplayCommand", "deviceDetailsForm");
		Phone.await(midlet, tracker.mapCanvas);
		GeoPoint centre = tracker.mapCanvas.mapController.getCenterCoords();
		// A tolerance of 3000 millionths, or 0.003 of a degree, allows for centring to the map's
		// pixel grid.
		assertEquals(38430000, centre.lat, 3000);
		assertEquals(-121410000, centre.lon, 3000);
		Phone.paint(tracker.mapCanvas);
		int x = tracker.mapCanvas.getWidth() / 2, y = tracker.mapCanvas.getHeight() / 2;
		// Paint places the markers, so the device's marker must cover the canvas centre that Map
		// Display centred on.
		assertTrue(device.marker.contains(x, y));

		// Bob's marker: Traffic Incidents around Bob; Directions to Bob, whose Back returns to the map
		Phone.tapMarker(tracker.mapCanvas, x, y, 1, 8);
		// The popup row starts a request, so the results are polled.
		Phone.until("incidents near Bob", () -> tracker.appModel.trafficResults.size() > 0);
		Phone.tapMarker(tracker.mapCanvas, x, y, 1, 5);
		Phone.await(midlet, (Form) Phone.get(tracker, "directionsForm"));
		Phone.press(tracker, "backCommand", "directionsForm");
		Phone.await(midlet, tracker.mapCanvas);
		Phone.tapMarker(tracker.mapCanvas, x, y, 1, 5);
		((javax.microedition.lcdui.ChoiceGroup) Phone.get(tracker, "directionsSourceGroup")).setSelectedIndex(1, true);
		Phone.press(tracker, "getDirectionsCommand", "directionsForm");
		List steps = Phone.get(tracker, "directionsList");
		Phone.until("the steps to Bob", () -> steps.size() > 1);
		// The last step names the destination with five decimals of the latest reported position.
		assertTrue(steps.getString(steps.size() - 1), steps.getString(steps.size() - 1).endsWith("arrive at 38.43000,-121.41000"));
		Phone.dismiss(midlet, tracker.mapCanvas);

		// Eve's marker, then Device Details and Map Display: Eve, though the list had Bob selected
		tracker.mapCanvas.mapController.centerOn(new GeoPoint(-121493400, 38576600), 4);
		// GeoPoint takes longitude before latitude, as the values show. Row 0 of this popup opens
		// that device's details.
		Phone.tapMarker(tracker.mapCanvas, tracker.mapCanvas.getWidth() / 2, tracker.mapCanvas.getHeight() / 2, 1, 0);
		Phone.await(midlet, (Form) Phone.get(tracker, "deviceDetailsForm"));
		assertEquals(eve, ((StringItem) Phone.get(tracker, "detailDeviceId")).getText());
		// The map is moved away first, so the next centre shows where Map Display itself puts it.
		tracker.mapCanvas.mapController.centerOn(new GeoPoint(-121410000, 38430000), 4);
		Phone.press(tracker, "mapDisplayCommand", "deviceDetailsForm");
		// Map Display centres on the device of the details form, not on the one selected in the
		// list.
		assertEquals(38576600, tracker.mapCanvas.mapController.getCenterCoords().lat, 3000);
	}

	@Test
	public void trackedDeviceIsFollowedUntilTheMapIsCleared() throws Exception {
		// Index 1 is the device the report below moves.
		devices.setSelectedIndex(1, true);
		Phone.press(tracker, "trackDeviceCommand", "deviceList");
		Phone.await(midlet, tracker.mapCanvas);
		report(eve, "Eve", 38.5848, -121.5046);
		tracker.appModel.refresh();
		Phone.until("the map on Eve's new position",
				() -> Math.abs(tracker.mapCanvas.mapController.getCenterCoords().lat - 38584800) < 3000);

		// After this menu tap, the map should no longer follow the tracked device.
		tracker.handleMenuTap(5 + 20 + 1);
		report(eve, "Eve", 38.5766, -121.4934);
		tracker.appModel.refresh();
		// Waits for the model to hold the reverted position, so that the next assertion sees the
		// map after the update.
		Phone.until("Eve's last position", () -> ((Device) tracker.appModel.devices.elementAt(1)).latitude == 38576600);
		// The model is back at 38576600, but the centre stays at 38584800. The gap of 8200 is
		// larger than the tolerance of 3000, so a map that followed would fail here.
		assertEquals(38584800, tracker.mapCanvas.mapController.getCenterCoords().lat, 3000);
	}

	@Test
	public void historyOfADay() throws Exception {
		devices.setSelectedIndex(0, true);
		Phone.press(tracker, "deviceHistoryCommand", "deviceList");
		Phone.await(midlet, (Form) Phone.get(tracker, "deviceHistoryForm"));
		Phone.press(tracker, "getHistoryCommand", "deviceHistoryForm");
		// Saving without a date is refused with an alert.
		assertTrue(Phone.awaitAlert(midlet).contains("Date is not valid"));

		((DateField) Phone.get(tracker, "historyDateField")).setDate(new Date(System.currentTimeMillis() - 86400000L));
		Phone.press(tracker, "getHistoryCommand", "deviceHistoryForm");
		List history = Phone.get(tracker, "historyList");
		Phone.await(midlet, history);
		// A list that stays empty says nothing until the request has ended, so the replies are
		// joined before the size is checked.
		Phone.awaitReplies();
		assertEquals(0, history.size());

		((DateField) Phone.get(tracker, "historyDateField")).setDate(new Date());
		Phone.press(tracker, "getHistoryCommand", "deviceHistoryForm");
		// Both of today's reports of the selected device come back, the later one at index 1.
		Phone.until("two events", () -> history.size() == 2);
		assertEquals(2, tracker.appModel.searchMode);
		history.setSelectedIndex(1, true);
		Phone.press(tracker, "eventDetailsCommand", "historyList");
		assertEquals("38.43", ((StringItem) Phone.get(tracker, "eventLatitude")).getText());
		Phone.press(tracker, "nextCommand", "eventDetailsForm");
		// Next moves from the event at 38.43 to the earlier one at 38.4253.
		assertEquals("38.4253", ((StringItem) Phone.get(tracker, "eventLatitude")).getText());
		Phone.press(tracker, "mapDisplayCommand", "eventDetailsForm");
		Phone.await(midlet, tracker.mapCanvas);
		assertEquals(38425300, tracker.mapCanvas.mapController.getCenterCoords().lat, 3000);
		int x = tracker.mapCanvas.getWidth() / 2, y = tracker.mapCanvas.getHeight() / 2;
		// the event's marker: Weather Forecast and Traffic Incidents at the event
		Phone.tapMarker(tracker.mapCanvas, x, y, 2, 7);
		List forecast = Phone.get(tracker, "forecastList");
		Phone.await(midlet, forecast);
		// Five forecast rows are expected, and the request is polled because it runs on its own
		// thread.
		Phone.until("the forecast", () -> forecast.size() == 5);
		Phone.tapMarker(tracker.mapCanvas, x, y, 2, 6);
		Phone.until("the incident near the event", () -> tracker.appModel.trafficResults.size() > 0);
	}

	@Test
	public void zonesOfADevice() throws Exception {
		devices.setSelectedIndex(0, true);
		Phone.press(tracker, "deviceZonesCommand", "deviceList");
		List zones = Phone.get(tracker, "zoneList");
		Phone.await(midlet, zones);
		// Three zones are expected near the selected device, with "Home" first and a radius of
		// 800.
		Phone.until("the zones near Bob", () -> zones.size() == 3);
		assertEquals("Home", zones.getString(0));
		assertEquals(6, tracker.appModel.searchMode);
		Marker home = (Marker) tracker.appModel.zoneResults.elementAt(0);
		assertEquals(800, (int) Phone.get(home, "radius"));
		zones.setSelectedIndex(0, true);
		Phone.press(tracker, "mapDisplayCommand", "zoneList");
		Phone.await(midlet, tracker.mapCanvas);
		javax.microedition.lcdui.Image map = Phone.paint(tracker.mapCanvas);
		int x = tracker.mapCanvas.getWidth() / 2, y = tracker.mapCanvas.getHeight() / 2;
		assertTrue(home.contains(x, y));
		// the green circle is centred on Home, 800 m at the scale bar's metres a pixel
		int radius = (int) (800 / (Math.cos(Math.toRadians(38.4253)) * 40075016.686 / (1 << 17 - Config.zoom + 8)));
		// In radius, 1 << 17 - zoom + 8 parses as 1 << (25 - zoom). The scale's metres per pixel
		// is then cos(latitude) times the equator's length over that power of two. If zoom were 3,
		// this gives about 7.49 m a pixel and a radius of 106. The points below lie 3 pixels
		// inside and outside the radius along each axis.
		int[] inside = { x - radius + 3, y, x + radius - 3, y, x, y - radius + 3, x, y + radius - 3 };
		int[] outside = { x - radius - 3, y, x + radius + 3, y, x, y - radius - 3, x, y + radius + 3 };
		int[] pixel = new int[1];
		for (int i = 0; i < inside.length; i += 2) {
			map.getRGB(pixel, 0, 1, inside[i], inside[i + 1], 1, 1);
			// Masking with 0xffffff drops the alpha, so only the RGB must be pure green inside and
			// anything else outside.
			assertEquals(inside[i] + "," + inside[i + 1], 0x00ff00, pixel[0] & 0xffffff);
			map.getRGB(pixel, 0, 1, outside[i], outside[i + 1], 1, 1);
			assertTrue(outside[i] + "," + outside[i + 1], (pixel[0] & 0xffffff) != 0x00ff00);
		}
	}

	@Test
	public void trackMeReportsThisPhone() throws Exception {
		Phone.press(tracker, "settingsCommand", "mapCanvas");
		List settings = Phone.get(tracker, "settingsList");
		settings.setSelectedIndex(4, true);
		// Selecting entry 4 runs the list's select command, which opens the tracking settings
		// form.
		tracker.commandAction(List.SELECT_COMMAND, settings);
		javax.microedition.lcdui.ChoiceGroup trackMe = Phone.get(tracker, "trackMeGroup");
		// Index 1 is the default, and choosing 0 turns trackMe on.
		assertEquals(1, trackMe.getSelectedIndex());
		trackMe.setSelectedIndex(0, true);
		Phone.fill(tracker, "trackRefreshField", "30");
		Phone.press(tracker, "saveCommand", "trackingSettingsForm");
		assertTrue(tracker.appModel.trackMe);
		assertEquals(30, tracker.appModel.trackRefreshRate);

		// After this tap, the service is expected to list the tracker's own phone under the name
		// that activatedTracker gave it.
		Phone.touch(tracker.mapCanvas, "pointerReleased", tracker.mapCanvas.getWidth() / 2, 100);
		Phone.until("this phone's report", () -> {
			try {
				return Phone.get("datamgr?cmd=devices&account=" + tracker.appModel.accountId).contains("Ann's phone");
			} catch (Exception e) {
				return false;
			}
		});
		tracker.appModel.refresh();
		// The tracker's own phone joins the two reported devices and comes first in the list.
		Phone.until("this phone among the devices", () -> devices.size() == 3);
		assertEquals("Ann's phone", devices.getString(0));
	}
}
