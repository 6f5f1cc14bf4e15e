/*
 * Shows a tiled map on a full-screen canvas and turns key presses and taps into pans, zooms and
 * switches to other screens. The constructor builds a Config over the midlet's app model and
 * starts a TileDownloader thread. That thread calls onTileLoaded for each fetched tile, which adds
 * the tile to the Config tile cache and requests a repaint. paint draws the visible cached tiles,
 * then the markers, the scale bar, the menu once the screen has been touched, and the marker popup
 * last.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.location.Coordinates;

import com.soltavex.j2me.TrackerMidlet;

public final class MapCanvas extends Canvas implements UiConstants {
	public Config mapController;
	private MarkerPopup popup;
	/**
	 * pointerDown becomes true on the first press and nothing in this class resets it, so the menu
	 * stays drawn from then on; popupVisible guards every use of popup, which stays null until a
	 * marker is tapped.
	 */
	private boolean popupVisible = false, pointerDown = false;

	TrackerMidlet midlet;
	TileDownloader downloader;

	/**
	 * Screen midpoint held in a GeoPoint, with lon as x and lat as y; taps are measured against
	 * it.
	 */
	private GeoPoint centre;
	/**
	 * Time of the latest plain map tap, used to detect a double tap within 500 ms.
	 */
	private java.util.Date lastTap;

	public MapCanvas(TrackerMidlet midlet) {
		this.midlet = midlet;

		Log.info("OmniMap", "> init...");

		setFullScreenMode(true);
		this.mapController = new Config(this, midlet.appModel);

		this.downloader = new TileDownloader(this);
		downloader.start();

		// tiled background map
		mapController.displayMapCenter(mapController.center, Config.zoom, "");
		repaint();

		this.lastTap = new java.util.Date();
		// Taken after full-screen mode is set, e.g. a 240 by 320 screen gives (120, 160).
		this.centre = new GeoPoint(getWidth() / 2, getHeight() / 2);
	}

	/**
	 * Only the four direction actions repeat, by replaying keyPressed; if getGameAction throws,
	 * the raw key code is compared instead.
	 */
	protected final void keyRepeated(int keyCode) {
		int game;
		try {
			game = getGameAction(keyCode);
		} catch (Exception e) {
			game = keyCode;
		}
		if (game == UP || game == DOWN || game == LEFT || game == RIGHT) {
			keyPressed(keyCode);
		}
	}

	/**
	 * Every key closes the popup first. Where a digit key also maps to a game action, the first
	 * switch handles it and its digit case is not reached.
	 */
	public final void keyPressed(int key) {
		new StringBuffer("> keyPressed - key: ").append(key).toString();
		Log.sync();

		int gameAction = getGameAction(key);

		popupVisible = false;

		switch (gameAction) {
		case Canvas.LEFT:
			mapController.moveLeft(1);
			repaint();
			return;
		case Canvas.RIGHT:
			mapController.moveRight(1);
			repaint();
			return;
		case Canvas.UP:
			mapController.moveUp(1);
			repaint();
			return;
		case Canvas.DOWN:
			mapController.moveDown(1);
			repaint();
			return;
		case Canvas.FIRE:
			mapController.zoomIn(1);
			repaint();
			return;
		}

		// Reached only when the key maps to no game action handled above.
		switch (key) {
		case KEY_STAR:
			midlet.display.setCurrent(midlet.favoriteList);
			break;
		case KEY_POUND: // cycles the tile server
			// Key '#' steps the tile server through 0..6, wrapping to 0 past 6, then
			// refreshes tiles so the new source is used.
			if (++Config.mapStyle > 6) {
				Config.mapStyle = 0;

			}
			this.midlet.mapCanvas.mapController.redraw();
			break;

		case KEY_NUM0:
			midlet.searchMenuList.setSelectedIndex(2, true);
			midlet.openSearchMenu();
			break;
		case KEY_NUM1:
			midlet.display.setCurrent(midlet.directionsList);
			break;
		case KEY_NUM2:

			// Centres on the current fix, with degrees scaled to micro-degrees, e.g. 51.5 becomes
			// 51500000; longitude goes first, as GeoPoint's lon.
			Coordinates position = midlet.appModel.getLocation()
					.getQualifiedCoordinates();
			midlet.mapCanvas.mapController.centerOn(new GeoPoint(
					(int) (position.getLongitude() * 1E06),
					(int) (position.getLatitude() * 1E06)), 4);
			midlet.returnToMap();
			break;
		case KEY_NUM3:
			midlet.display.setCurrent(midlet.businessList);
			break;
		case KEY_NUM4:
			midlet.display.setCurrent(midlet.historyList);
			break;

		case KEY_NUM5:
			midlet.helpList.setSelectedIndex(1, true);
			midlet.showHelpMenu();
			break;
		case KEY_NUM6:
			midlet.display.setCurrent(midlet.zoneList);
			break;
		case KEY_NUM8:
			this.midlet.mapCanvas.mapController.toggleTraffic();
			break;
		// Only the two zoom digits repaint the canvas here.
		case KEY_NUM7:
			mapController.zoomIn(1);
			repaint();
			return;
		case KEY_NUM9:
			mapController.zoomOut(1);
			repaint();
			return;

		}

	}

	/**
	 * Only marks the screen as touched, which makes paint draw the menu; all tap handling happens
	 * on release.
	 */
	protected final void pointerPressed(int x, int y) {
		new StringBuffer("> pointerPressed - x:").append(x).append(", y:")
				.append(y).toString();
		Log.sync();

		pointerDown = true;

	}

	protected final void pointerDragged(int x, int y) {
		return;
	}

	/**
	 * Regions are tested in a fixed order: the bottom 20-pixel menu strip, the zoom buttons in the
	 * top 30 pixels, markers and the open popup, then the plain map.
	 */
	protected final void pointerReleased(int x, int y) {
		new StringBuffer("> pointerReleased - x:").append(x).append(", y:")
				.append(y).toString();
		Log.sync();

		Marker marker;
		Date currentTime = new Date();
		// Offset of the tap from the screen centre, e.g. a tap at (152, 160) with centre (120,
		// 160) gives dx 32, dy 0.
		int dx = x - centre.lon;
		int dy = y - centre.lat;

		// menu click
		if (y > getHeight() - 20) {
			midlet.handleMenuTap(x);
			return;
		}

		// top left corner
		if (y < 30) {
			// x 6 to 29 zooms in and x 31 to 54 zooms out; x 30 or any other x falls through to
			// the marker and map checks.
			if (x > 5 && x < 30) {
				popupVisible = false;
				mapController.zoomIn(1);
				return;
			} else if (x > 30 && x < 55) {
				popupVisible = false;
				mapController.zoomOut(1);
				return;
			}
		}

		// With tracking on, the current centre is reported before this tap moves the map, e.g.
		// 51500000 and -120000 become "51.5,-0.12".
		if (midlet.appModel.trackMe) {
			GeoPoint center = mapController.getCenterCoords();
			double longitude = center.lon / 1E06;
			double latitude = center.lat / 1E06;
			String code = latitude + "," + longitude;
			midlet.appModel.updatePosition(code);
		}

		marker = mapController.overlayAt(x, y);
		// a row of the open popup drawn over a marker is the row's
		if (marker != null && !(popupVisible && popup.contains(x, y))) {

			// marker/geo object click
			new StringBuffer("> pointerReleased - Marker is clicked: name: ")
					.append(marker.text).toString();
			Log.sync();

			// create popup showing the marker info
			popup = new MarkerPopup(midlet, marker.style, marker.category, x, y);
			// A new popup at the tap point replaces any earlier one.
			popupVisible = true;
			repaint();

		} else if (popupVisible && popup.contains(x, y)) {

			// popup is clicked
			popup.select();
			// The popup closes after its selection is handled.
			popupVisible = false;
			repaint();

		} else {

			// map click
			popupVisible = false;
			// A double tap needs under 500 ms since the previous map tap and both offsets 0, so
			// the second tap must land on the exact centre pixel.
			if ((currentTime.getTime() - lastTap.getTime()) < 500 && dx == 0
					&& dy == 0) {

				// double map click -> zoom in
				Log.sync();
				// Pans by 7 minus the centre's 16-pixel cell on each axis, then zooms in; e.g.
				// centre (120, 160) gives stepsX 0, so moveRight(0), and stepsY -3, so
				// moveDown(3).
				int stepsX = 7 - this.centre.lon / 16;
				int stepsY = 7 - this.centre.lat / 16;

				if (stepsX > 0) {
					mapController.moveLeft(stepsX);

				} else {
					mapController.moveRight(stepsX * -1);

				}

				if (stepsY > 0) {
					mapController.moveUp(stepsY);

				} else {
					mapController.moveDown(stepsY * -1);

				}

				mapController.zoomIn(1);
			}
			// Set on every plain map tap, so the window runs from the latest one.
			lastTap = new java.util.Date();
			// Offsets become whole 16-pixel steps, truncated toward zero, so under 16 pixels moves
			// nothing; e.g. dx 40 gives moveLeft(2), and dy -50 gives moveDown(3).
			if (dy != 0 || dx != 0) {
				if (dx > 0) {
					mapController.moveLeft(dx / 16);

				} else {
					mapController.moveRight(Math.abs(dx / 16));

				}

				if (dy > 0) {
					mapController.moveUp(dy / 16);

				} else {
					mapController.moveDown(Math.abs(dy / 16));

				}
				repaint();
			} else {
				repaint();
			}
		}

	}

	/**
	 * Tiles are drawn in cache order, so later entries cover earlier ones where they overlap. A
	 * drawImage failure is logged and the loop goes on. The popup is drawn last, so it sits on
	 * top.
	 */
	protected final void paint(Graphics g) {
		// erase background
		Log.sync();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		int count = mapController.tileCache.getSize();
		for (int i = 0; i < count; i++) {
			MapTile tile = (MapTile) mapController.tileCache.get(i);
			// map type 7 marks a placeholder tile
			if (tile == null || tile.mapType == 7) {
				continue;
			}
			if (!mapController.isVisible(tile)) {
				continue;
			}
			// Tile grid coordinates are shifted left by 4, offset by the config centre, then
			// shifted by 4 again, e.g. tile.x 3 with currentX 40 gives (48 - 40) * 16 = 128.
			int x = ((tile.x << 4) - Config.currentX) << 4;
			int y = ((tile.y << 4) - Config.currentY) << 4;
			new StringBuffer("paint - me (x:").append(tile.x).append(", y:")
					.append(tile.y).append(", z:").append(tile.zoom)
					.append(") cx:").append(Config.currentX).append(", cy:")
					.append(Config.currentY).append(", DIV_LOG: ").append(4)
					.append(", MAP_PIX_LOG: ").append(4)
					.append(" =>  x:").append(x).append(", y:").append(y)
					.toString();
			Log.sync();

			try {
				g.drawImage(tile.image, x, y, Graphics.LEFT | Graphics.TOP);
			} catch (Exception e) {
				Log.error("OmniMap", new StringBuffer("Invalid image data :")
						.append(e.getMessage()).toString());
			}

		}

		// draw markers
		mapController.paint(g);
		this.midlet.appModel.scaleBar.paint(g, getHeight());
		if (pointerDown) {
			midlet.drawMenu(g);
		}
		if (popupVisible) {
			popup.paint(g);
		}

	}

	/**
	 * Runs on the downloader thread for every popped tile, whether or not its download worked.
	 * Placeholder copies are cached too, but paint skips them. Being synchronized, concurrent
	 * calls add to the cache one at a time.
	 */
	public final synchronized void onTileLoaded(Object o) {

		MapTile tile = (MapTile) o;
		new StringBuffer("> observe - tile x:").append(tile.x).append(", y:")
				.append(tile.y).append(", z:").append(tile.zoom).append(", url:")
				.append(tile.getUrl()).toString();
		Log.sync();
		this.setFullScreenMode(true);
		while (tile != null) {
			mapController.tileCache.add(tile);
			tile = null;
		}

		repaint();

	}

}
