/*
 * Tests the map canvas of an activated tracker through key presses, touch events, menu-bar taps
 * and the map settings form. It checks the effects in the static Config fields, in the map
 * controller's tile cache and in pixels of painted frames. Tiles and overlays load on other
 * threads, so their checks poll through loaded().
 */
package com.soltavex.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Config;
import unnamed.MapCanvas;
import unnamed.MapTile;
import unnamed.ObjectList;

/**
 * The map: tiles, moving, zoom, map types, traffic overlay, scale bar, menu bar and fast keys.
 */
public class MapTest {
	private TrackerMidlet tracker;
	private MapCanvas canvas;
	private MIDlet midlet;

	@BeforeClass
	public static void service() throws Exception {
		Phone.startService();
	}

	@Before
	public void start() throws Exception {
		tracker = Phone.activatedTracker("5550200");
		canvas = tracker.mapCanvas;
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Reports whether the cache holds a tile of the given map type at the current zoom, visible in
	 * the view, whose URL starts with the prefix. Checking all three rules out leftover tiles of
	 * another type or zoom.
	 */
	private boolean loaded(int mapType, String url) {
		ObjectList tiles = canvas.mapController.tileCache;
		for (int i = 0; i < tiles.getSize(); i++) {
			MapTile tile = (MapTile) tiles.get(i);
			if (tile.mapType == mapType && tile.zoom == Config.zoom && canvas.mapController.isVisible(tile)
					&& tile.getUrl().startsWith(url))
				return true;
		}
		return false;
	}

	private void key(int key) {
		canvas.keyPressed(key);
	}

	@Test
	public void tilesFollowMovesAndZoom() throws Exception {
		Phone.until("tiles of the view", () -> loaded(0, "http://png.maps.yimg.com/png?t=m"));
		// Keys move the view by whole steps of Config.currentX and Config.currentY, so LEFT then
		// UP gives x - 1 and y - 1, and RIGHT then DOWN restores them.
		int x = Config.currentX, y = Config.currentY, zoom = Config.zoom;
		key(canvas.getKeyCode(Canvas.LEFT));
		key(canvas.getKeyCode(Canvas.UP));
		assertEquals(x - 1, Config.currentX);
		assertEquals(y - 1, Config.currentY);
		key(canvas.getKeyCode(Canvas.RIGHT));
		key(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(x, Config.currentX);
		assertEquals(y, Config.currentY);

		// FIRE and '7' lower Config.zoom by one and '9' raises it, so the three presses end at
		// zoom - 1.
		key(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(zoom - 1, Config.zoom);
		key('9');
		assertEquals(zoom, Config.zoom);
		key('7');
		assertEquals(zoom - 1, Config.zoom);
		Phone.until("tiles of the new zoom", () -> loaded(0, "http://png.maps.yimg.com/png?t=m"));
	}

	@Test
	public void touchZoomsWithTheCornerButtonsAndADoubleTap() throws Exception {
		// The press and release at (10, 10) lower the zoom. The release at (40, 10) raises it
		// again and leaves the position alone.
		int zoom = Config.zoom, x = Config.currentX, y = Config.currentY;
		Phone.touch(canvas, "pointerPressed", 10, 10);
		Phone.touch(canvas, "pointerReleased", 10, 10);
		assertEquals(zoom - 1, Config.zoom);
		Phone.touch(canvas, "pointerReleased", 40, 10);
		assertEquals(zoom, Config.zoom);
		// the buttons only zoom, about the centre
		assertEquals(x, Config.currentX);
		assertEquals(y, Config.currentY);
		int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
		// a tap anywhere on the map starts the double tap's time
		Thread.sleep(600);
		// The pause makes this the first tap of a pair rather than the second after the
		// corner-button release, so only the next tap changes the zoom.
		Phone.touch(canvas, "pointerReleased", cx, cy);
		assertEquals(zoom, Config.zoom);
		Phone.touch(canvas, "pointerReleased", cx, cy);
		assertEquals(zoom - 1, Config.zoom);
	}

	@Test
	public void mapTypesGiveTheTypeTheyName() throws Exception {
		// '#' steps from type 0 to 1.
		key('#');
		assertEquals(1, Config.mapStyle);
		Phone.until("satellite tiles", () -> loaded(1, "http://aerial.maps.yimg.com"));
		// From 6, '#' wraps back to 0.
		Config.mapStyle = 6;
		key('#');
		assertEquals(0, Config.mapStyle);

		String[] names = { "roads", "satelitte", "hybrid" };
		int[] types = { 0, 1, 6 };
		for (int i = 0; i < names.length; i++) {
			Config.mapStyle = 3;
			// mapStyle is set to 3 first, so the new value proves the tap worked. The taps at x =
			// 146, 166 and 186 choose types 0, 1 and 6.
			tracker.handleMenuTap(5 + (7 + i) * 20 + 1);
			assertEquals(names[i], types[i], Config.mapStyle);
		}
		Phone.until("hybrid tiles", () -> loaded(6, "http://h"));

		ChoiceGroup mapTypes = Phone.get(tracker, "mapTypeGroup");
		// In the settings form, choice index i stores style i in both Config and the model, unlike
		// the third menu entry, which stores 6. Each style is painted once.
		for (int i = 0; i < mapTypes.size(); i++) {
			mapTypes.setSelectedIndex(i, true);
			Phone.press(tracker, "saveCommand", "mapSettingsForm");
			assertEquals(i, Config.mapStyle);
			assertEquals(i, tracker.appModel.mapType);
			Phone.paint(canvas);
		}
	}

	@Test
	public void trafficOverlayAndScaleBar() throws Exception {
		// '8' turns the traffic overlay on, and its tiles are of map type 7.
		key('8');
		assertTrue(canvas.mapController.trafficVisible);
		Phone.until("traffic tiles", () -> loaded(7, "http://t"));
		// The tap at x = 206 turns the overlay off.
		tracker.handleMenuTap(5 + 10 * 20 + 1);
		assertFalse(canvas.mapController.trafficVisible);

		// The label ends in feet or miles by default, and in metres or kilometres after index 1 of
		// measureGroup is saved.
		String imperial = Phone.get(tracker.appModel.scaleBar, "label");
		assertTrue(imperial, imperial.endsWith(" ft") || imperial.endsWith(" mi"));
		((ChoiceGroup) Phone.get(tracker, "measureGroup")).setSelectedIndex(1, true);
		Phone.press(tracker, "saveCommand", "mapSettingsForm");
		String metric = Phone.get(tracker.appModel.scaleBar, "label");
		assertTrue(metric, metric.endsWith(" m") || metric.endsWith(" km"));
		// A zoom change must give a new label.
		key('9');
		assertFalse(metric.equals(Phone.get(tracker.appModel.scaleBar, "label")));
		// the crosshair at the centre
		int[] pixel = new int[1];
		// The pixel 3 to the right of the centre is expected to be the crosshair's colour,
		// 0xff4040, with the alpha masked off.
		Phone.paint(canvas).getRGB(pixel, 0, 1, canvas.getWidth() / 2 + 3, canvas.getHeight() / 2, 1, 1);
		assertEquals(0xff4040, pixel[0] & 0xffffff);
	}

	@Test
	public void fastKeysAndTheMenuBarOpenTheirScreens() throws Exception {
		Object[][] keys = { { '1', "directionsList" }, { '3', "businessList" }, { '4', "historyList" },
				{ '5', "fastKeysForm" }, { '6', "zoneList" }, { '*', "favoriteList" }, { '0', "placemarkSearchForm" } };
		for (Object[] k : keys) {
			// Each key leaves the canvas, so the canvas is shown again and awaited before the next
			// key.
			Display.getDisplay(midlet).setCurrent(canvas);
			Phone.await(midlet, canvas);
			key((Character) k[0]);
			Phone.await(midlet, Phone.get(tracker, (String) k[1]));
		}
		Display.getDisplay(midlet).setCurrent(canvas);
		Phone.touch(canvas, "pointerPressed", 5, 5);
		Phone.paint(canvas);
		// Pressing at the corner, painting, then releasing near the bottom edge at x = 86 is
		// expected to open the device list.
		Phone.touch(canvas, "pointerReleased", 5 + 4 * 20 + 1, canvas.getHeight() - 10);
		Phone.await(midlet, (List) Phone.get(tracker, "deviceList"));
	}

	@Test
	public void markerPopupRunsTheRowsAction() throws Exception {
		Phone.fill(tracker, "findAddressField", "Elk Grove City Hall");
		Phone.press(tracker, "searchSubmitCommand", "findAddressForm");
		Phone.until("the found place", () -> tracker.appModel.businessResults.size() == 1);
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		// Traffic Incidents: around the place, in degrees
		Phone.tapMarker(canvas, x, y, 4, 5);
		// Two incidents are expected around the found place, and the search mode becomes 7.
		Phone.until("incidents near the place", () -> tracker.appModel.trafficResults.size() == 2);
		assertEquals(7, tracker.appModel.searchMode);

		// Row 1 of the same style 4 popup opens the business list.
		Phone.tapMarker(canvas, x, y, 4, 1);
		Phone.await(midlet, (List) Phone.get(tracker, "businessList"));
	}
}
