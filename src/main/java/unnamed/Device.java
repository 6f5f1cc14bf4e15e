package unnamed;

/**
 * A tracked device, or one history event of it; latitude and longitude in micro-degrees.
 */
public final class Device
{
	/**
	 * latitudeText and longitudeText hold the same position in degrees, such as "38.409123".
	 */
	public String deviceId, deviceName, latitudeText, longitudeText, heading;
	public int latitude, longitude, altitude, speed, accuracy, refreshRate, distance;
	public boolean online;
	public PostalAddress address;
	public Marker marker;
}
