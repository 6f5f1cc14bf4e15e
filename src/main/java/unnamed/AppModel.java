package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import com.soltavex.j2me.ScreenHost;
import com.soltavex.j2me.TrackerMidlet;

/**
 * The model of both MIDlets: the settings, the results of the gTraker service and the GPS fix.
 * Replies of the service are XML documents whose root element names what they hold.
 */
public final class AppModel
{
	/**
	 * Every request appends its command and query to this base, and ends the query with
	 * requestSuffix.
	 */
	private static final String SERVICE = "http://www.tracker.example/gTraker/";

	/**
	 * Icons by marker style (1..7), 11 a found place, 21 settings, 23 search, 25 favorites, 27 help.
	 */
	public static Image icons[] = new Image[28];
	public static Image placeholderImage, overlayImage, weatherIcon;
	public static int screenMode;

	// settings, kept by configStore
	public String accountId = "", userName = "", phoneName = "", phoneNumber = "";
	/**
	 * These defaults hold until configStore.load finds a saved record.
	 */
	public int refreshRate = 60, distance = 100, trackRefreshRate = 60, zoomLevel = 4, mapType;
	/**
	 * Config.mapMode: 0 metric, 1 imperial.
	 */
	public int mapModeSetting = 1;
	/**
	 * 0 Fahrenheit, 1 Celsius.
	 */
	public int temperatureUnit;
	/**
	 * Miles around a point for traffic incidents.
	 */
	public int trafficRange = 10;
	public int weatherDays = 5, languageIndex;
	public boolean trackMe, registered, activated, termsAccepted;

	/**
	 * What the map shows besides the devices: 2 history, 4 search results, 5 directions, 6 zones,
	 * 7 traffic.
	 */
	public int searchMode;
	public boolean dirty, trafficRequested;
	/**
	 * requestSuffix stays empty until setup calls applyLanguage, so a request sent before that
	 * carries no client, build or language.
	 */
	public String historyDate, locationStatus, requestSuffix = "";
	public Vector devices = new Vector(), historyEvents = new Vector(), businessResults = new Vector(),
			directionsResults = new Vector(), zoneResults = new Vector(), trafficResults = new Vector(),
			favorites = new Vector(), favoriteMarkers = new Vector();
	public Device selectedDevice;
	public ScaleBar scaleBar;
	public TrackerMidlet tracker;
	public ScreenHost screenHost;
	public ConfigStore configStore = new ConfigStore(this);
	public FavoriteStore favoriteStore = new FavoriteStore(this);
	public LocationHandler locator;
	private Location location;
	private String client;
	private int build;

	public AppModel()
	{
		// Bootstrap.init loads the images only once, so every AppModel shares the same static
		// icons.
		Bootstrap.init();
	}

	public final void load()
	{
		configStore.load();
	}

	/**
	 * Makes the markers of the loaded favorites.
	 */
	public final void initStore()
	{
		// Run after favoriteStore.load. Each marker's ID is its index in favoriteMarkers, so a
		// second call would add every marker again with new IDs.
		for (int i = 0; i < favorites.size(); i++)
			addFavoriteMarker((FavoritePlace) favorites.elementAt(i));
	}

	/**
	 * Names the client in every request and starts the GPS if it is not running yet; a phone
	 * without GPS goes on without it.
	 */
	public final void setup(String client, int build)
	{
		this.client = client;
		this.build = build;
		applyLanguage();
		Log.settings = this;
		// startGps sets locator before it asks for a provider. After a failure, locator is left
		// with no provider and a later setup does not try again; startTracking tests the provider
		// and skips that case.
		if (locator == null)
		{
			try
			{
				startGps();
				startTracking();
			}
			catch (Throwable t)
			{
				// Throwable, not only LocationException, so any error from the location API leaves
				// the app running without GPS.
				Log.warn("OmniGps", "setup - " + t);
			}
		}
	}

	/**
	 * The service answers in the language of the settings.
	 */
	public final void applyLanguage()
	{
		// Call again whenever languageIndex changes. client goes in unencoded. Example: client
		// "x", build 3, languageIndex 1 gives "&client=x&build=3&hl=es". languageIndex has to be a
		// valid index into Locales.localeCodes.
		requestSuffix = "&client=" + client + "&build=" + build + "&hl=" + Locales.localeCodes[languageIndex];
	}

	/**
	 * An account ID other than 12 characters is no session: registration starts again.
	 */
	public final void checkSession()
	{
		// Only the length is checked here; the service decides whether a 12-character ID exists.
		if (accountId.length() != 12)
			registered = activated = false;
	}

	public final void setMeasureSystem(int index)
	{
		// index 0 is Imperial, 1 Metric, in the order of the map settings
		mapModeSetting = index == 0 ? 1 : 0;
		// Config.mapMode is static and shared with the map; the scale bar, once made, is redrawn
		// in the new units.
		Config.mapMode = mapModeSetting;
		if (scaleBar != null)
			scaleBar.updateScale();
	}

	/**
	 * Sends the account to the service; the reply reaches screenHost.setStatus.
	 * 
	 * @return false if the service cannot be reached
	 */
	public final boolean validateAccount()
	{
		return sendRequest(SERVICE + "register?cmd=validate&account=" + UrlEncoder.encode(accountId) + "&user="
				+ UrlEncoder.encode(userName) + "&phone=" + UrlEncoder.encode(phoneNumber) + "&name="
				+ UrlEncoder.encode(phoneName) + requestSuffix);
	}

	public final void refresh()
	{
		// The request runs on a new thread. Its reply replaces devices and both device lists.
		sendRequest(SERVICE + "datamgr?cmd=devices&account=" + UrlEncoder.encode(accountId) + requestSuffix, "", false,
				false, true);
	}

	/**
	 * The map follows the device on later refreshes until it is cleared.
	 */
	public final void focusDevice(Device device)
	{
		selectedDevice = device;
		tracker.mapCanvas.mapController.followPosition = true;
	}

	public final void loadZones()
	{
		// The mode is set and the old results are dropped before the request, so they are gone
		// even if it fails. selectedDevice must not be null.
		searchMode = 6;
		zoneResults = new Vector();
		tracker.zoneList.deleteAll();
		sendRequest(SERVICE + "datamgr?cmd=zones&deviceID=" + UrlEncoder.encode(selectedDevice.deviceId) + requestSuffix,
				"", false, false, true);
	}

	/**
	 * Reports this phone at code, "lat,lon" in degrees, optionally followed by ",altitude,accuracy".
	 */
	public final void updatePosition(String code)
	{
		// Reply not read: the request runs in the background, and a failure shows no alert.
		sendRequest(SERVICE + "datamgr?cmd=update&account=" + UrlEncoder.encode(accountId) + "&deviceID="
				+ UrlEncoder.encode(phoneNumber) + "&name=" + UrlEncoder.encode(phoneName) + "&pos=" + UrlEncoder.encode(code)
				+ "&rate=" + refreshRate + "&dist=" + distance + requestSuffix, "", false, false, false);
	}

	public final void searchAddress(String address)
	{
		searchMode = 4;
		businessResults = new Vector();
		tracker.businessList.deleteAll();
		sendRequest(SERVICE + "geo?cmd=addr&q=" + UrlEncoder.encode(address) + requestSuffix, "", false, false, true);
	}

	/**
	 * @param from "lat,lon" or an address
	 * @param to "lat,lon" or an address
	 * @param method one of UiConstants.routeOptionParams
	 */
	public final void requestDirections(String from, String to, String method)
	{
		searchMode = 5;
		directionsResults = new Vector();
		tracker.directionsList.deleteAll();
		// method is appended without encoding, so it must already be a ready query fragment.
		sendRequest(SERVICE + "geo?cmd=dir&from=" + UrlEncoder.encode(from) + "&to=" + UrlEncoder.encode(to) + method
				+ requestSuffix, "", false, false, true);
	}

	/**
	 * Traffic incidents within trafficRange of the point, in degrees.
	 */
	public final void requestTraffic(double lat, double lon)
	{
		searchMode = 7;
		trafficResults = new Vector();
		tracker.trafficList.deleteAll();
		sendRequest(SERVICE + "geo?cmd=traffic&lat=" + lat + "&lon=" + lon + "&range=" + trafficRange + requestSuffix,
				"", false, false, true);
	}

	/**
	 * Forecast days at the point, in degrees, appended to the forecast list.
	 */
	public final void requestWeather(double lat, double lon)
	{
		// Forecast lines are appended; nothing here clears forecastList. Any temperatureUnit other
		// than 0 asks for Celsius.
		sendRequest(SERVICE + "geo?cmd=weather&lat=" + lat + "&lon=" + lon + "&days=" + weatherDays + "&unit="
				+ (temperatureUnit == 0 ? "F" : "C") + requestSuffix, "", false, false, true);
	}

	public final void addFavoriteMarker(FavoritePlace place)
	{
		// The position is stored as map coordinates at zoom 4 and is turned back into lon/lat
		// here. Style 3 is the favorite icon and menu.
		Marker marker = new Marker(favoriteMarkers.size(), GeoPoint.toLonLat(new Point3D(place.tileX, place.tileY, 4)),
				place.name, icons[3], 3);
		marker.label = place.address.toString();
		favoriteMarkers.addElement(marker);
	}

	/**
	 * Finds the GPS receiver.
	 * 
	 * @throws LocationException on a phone without GPS
	 */
	public final void startGps() throws LocationException
	{
		locator = new LocationHandler(this);
		// null criteria accept any provider. The call returns null when none fits, which
		// startTracking checks, and throws LocationException when all are out of service.
		locator.provider = LocationProvider.getInstance(null);
	}

	/**
	 * Starts the fixes of the receiver, if there is one.
	 */
	public final void startTracking()
	{
		if (locator != null && locator.provider != null)
			locator.provider.setLocationListener(locator, -1, -1, -1);
	}

	public final void updateLocation(Location location)
	{
		this.location = location;
	}

	public final void updateLocationStatus()
	{
		Log.info("OmniLocation", "> status - " + locationStatus);
	}

	/**
	 * @return the latest GPS fix, null before the first
	 */
	public final Location getLocation()
	{
		return location;
	}

	public final void showAlert(Displayable d, String title, String message, boolean error)
	{
		Alert alert = new Alert(title, message, null, error ? AlertType.ERROR : AlertType.INFO);
		// The alert stays until it is dismissed, then d is shown.
		alert.setTimeout(Alert.FOREVER);
		screenHost.getDisplay().setCurrent(alert, d);
	}

	/**
	 * Sends the request and reads the reply on this thread.
	 * 
	 * @return false if the service cannot be reached
	 */
	public final boolean sendRequest(String url)
	{
		return sendRequest(url, "", false, true, true);
	}

	/**
	 * @param body sent with POST when post is set
	 * @param wait true to send on this thread, false on a new one
	 * @param read true to read the reply into the model; a background request that fails then
	 *            shows an alert
	 * @return false if the service cannot be reached
	 */
	public final boolean sendRequest(final String url, final String body, final boolean post, boolean wait,
			final boolean read)
	{
		// A background request returns true at once, whatever happens. Only a waiting call reports
		// a failure through its result, and the alert appears only when read is set.
		if (!wait)
		{
			new Thread()
			{
				public void run()
				{
					if (!sendRequest(url, body, post, true, read) && read)
						showAlert(screenHost.getDisplay().getCurrent(), "Connection Errors",
								"Service is not available.\nPlease try again later.", true);
				}
			}.start();
			return true;
		}
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			// The method has to be set while the connection is still in setup, before the output
			// stream or the response code is touched.
			connection.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
			if (post)
			{
				OutputStream out = connection.openOutputStream();
				// The body goes as UTF-8 bytes with no content type or length set here.
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status but 200 counts as unreachable; the finally block still closes the
			// connection.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				return false;
			in = connection.openInputStream();
			if (read)
			{
				KXmlParser parser = new KXmlParser();
				parser.setInput(in, "UTF-8");
				XmlDocumentReader document = new XmlDocumentReader();
				document.parse(parser);
				// onReply runs on the sending thread; for background requests that is not the UI
				// thread.
				onReply(document.getRootElement());
			}
			return true;
		}
		catch (Exception e)
		{
			// Parse errors and exceptions thrown by onReply also land here. The result is then
			// false, and a background read shows the alert.
			Log.error("OmniHttp", "> sendRequest " + url + " - " + e);
			return false;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
				Log.error("OmniHttp", "> close - " + e);
			}
		}
	}

	private void onReply(Element reply)
	{
		String kind = reply.getName();
		if (kind.equals("status"))
		{
			// Only the exact attribute value "1" is success; a missing attribute is failure.
			boolean ok = "1".equals(reply.getAttributeValue(null, "ok"));
			if (ok)
			{
				// the tracker's account is registered; the agent's phone is activated
				if (tracker != null)
					registered = true;
				else
					activated = true;
				// Saved at once, so the flag survives a restart.
				configStore.save();
			}
			// The message is the text of the first child, or empty when the element has no
			// children.
			screenHost.setStatus(ok, reply.getChildCount() > 0 ? reply.getText(0) : "");
			return;
		}
		Vector items = new Vector();
		// Only element children count, so i below is the element's position. That position becomes
		// the marker ID.
		for (int i = 0; i < reply.getChildCount(); i++)
			if (reply.getType(i) == Node.ELEMENT)
				items.addElement(reply.getElement(i));
		// Every kind except status uses tracker, so a model without a tracker must only get status
		// replies.
		Config map = tracker.mapCanvas.mapController;
		// A devices reply replaces the whole list. A history reply appends to historyEvents.
		if (kind.equals("devices"))
		{
			devices = new Vector();
			tracker.deviceList.deleteAll();
			tracker.devicesGroup.deleteAll();
		}
		for (int i = 0; i < items.size(); i++)
		{
			Element e = (Element) items.elementAt(i);
			if (kind.equals("devices") || kind.equals("history"))
			{
				Device device = toDevice(e, i, kind.equals("devices") ? 1 : 2);
				if (kind.equals("history"))
				{
					historyEvents.addElement(device);
					tracker.historyList.append(device.deviceName + " - " + device.address.address, icons[2]);
				}
				else
				{
					devices.addElement(device);
					tracker.deviceList.append(device.deviceName, icons[1]);
					tracker.devicesGroup.append(device.deviceName, icons[1]);
					// Only the followed, selected device recenters the map. GeoPoint takes
					// longitude first.
					if (map.followPosition && selectedDevice != null && selectedDevice.deviceId.equals(device.deviceId))
						map.centerOn(new GeoPoint(device.longitude, device.latitude), Config.zoom);
				}
			}
			else if (kind.equals("location"))
			{
				// Each location element recenters the map at zoom 4 and labels the newest entry of
				// businessResults.
				map.displayMapCenter(point(e), 4, e.getAttributeValue(null, "name"));
				((Marker) businessResults.lastElement()).label = e.getAttributeValue(null, "address");
				tracker.businessList.append(e.getAttributeValue(null, "name"), icons[4]);
			}
			else if (kind.equals("weather"))
			{
				// The day is resource string 215 plus the element's index: index 0 reads 215,
				// index 6 reads 221.
				tracker.forecastList.append(tracker.getString(215 + intValue(e, "index"), e.getAttributeValue(null, "day")) + ": "
						+ e.getAttributeValue(null, "text") + ", " + e.getAttributeValue(null, "high") + "/"
						+ e.getAttributeValue(null, "low"), weatherIcon);
			}
			else if (kind.equals("zones"))
			{
				// A missing radius gives 0.
				Marker zone = new Marker(i, point(e), e.getAttributeValue(null, "name"), icons[6], 6, intValue(e, "radius"),
						e.getAttributeValue(null, "color"));
				zone.label = e.getAttributeValue(null, "address");
				zoneResults.addElement(zone);
				tracker.zoneList.append(zone.text, icons[6]);
			}
			else
			{
				// places: search results, route: directions steps, incidents: traffic
				int style = kind.equals("places") ? 4 : kind.equals("route") ? 5 : 7;
				// Any kind not named above ends up here as style 7, in trafficResults.
				Vector results = style == 4 ? businessResults : style == 5 ? directionsResults : trafficResults;
				Marker marker = new Marker(i, point(e), e.getAttributeValue(null, "name"), icons[style], style);
				marker.label = e.getAttributeValue(null, "address");
				results.addElement(marker);
				(style == 4 ? tracker.businessList : style == 5 ? tracker.directionsList : tracker.trafficList).append(marker.text,
						icons[style]);
			}
		}
		// Bounds are set after the loop so the view fits every step of the route.
		if (kind.equals("route"))
			map.setMapBounds(directionsResults);
		tracker.mapCanvas.repaint();
	}

	private static Device toDevice(Element e, int index, int style)
	{
		Device device = new Device();
		device.deviceId = e.getAttributeValue(null, "id");
		device.deviceName = e.getAttributeValue(null, "name");
		device.latitude = intValue(e, "lat");
		device.longitude = intValue(e, "lon");
		// Micro-degrees to degrees: 38409123 becomes "38.409123".
		device.latitudeText = String.valueOf(device.latitude / 1E6);
		device.longitudeText = String.valueOf(device.longitude / 1E6);
		device.altitude = intValue(e, "alt");
		device.speed = intValue(e, "speed");
		device.heading = e.getAttributeValue(null, "heading");
		device.accuracy = intValue(e, "accuracy");
		device.refreshRate = intValue(e, "rate");
		device.distance = intValue(e, "distance");
		device.online = "1".equals(e.getAttributeValue(null, "online"));
		// Parsed from the ", " form that PostalAddress.toString writes.
		device.address = new PostalAddress(e.getAttributeValue(null, "address"));
		device.marker = new Marker(index, point(e), device.deviceName, icons[style], style);
		device.marker.label = e.getAttributeValue(null, "address");
		return device;
	}

	/**
	 * The element's "lon" and "lat", in micro-degrees.
	 */
	private static GeoPoint point(Element e)
	{
		return new GeoPoint(intValue(e, "lon"), intValue(e, "lat"));
	}

	private static int intValue(Element e, String name)
	{
		String value = e.getAttributeValue(null, name);
		// A missing or empty attribute is 0. Non-numeric text throws, and sendRequest then drops
		// the rest of the reply.
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
	}
}
