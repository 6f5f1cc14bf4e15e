/*
 * Stand-in for JSR-179's Coordinates, which no registry serves: a point in degrees.
 */
package javax.microedition.location;

public class Coordinates
{
	private final double latitude, longitude;
	private final float altitude;

	/**
	 * Unlike JSR-179, out-of-range latitude or longitude throws nothing here.
	 */
	public Coordinates(double latitude, double longitude, float altitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public float getAltitude()
	{
		return altitude;
	}

	/**
	 * Great-circle distance in metres on a sphere of the earth's mean radius.
	 */
	public float distance(Coordinates to)
	{
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1, dLon = Math.toRadians(to.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (float) (2 * 6371009 * Math.sqrt(a) * (1 + a / 6 + 3 * a * a / 40));
	}
}
