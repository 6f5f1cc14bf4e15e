package unnamed;

/**
 * Represent location longitude(lon) and latitude(lat) in microdegrees (degrees * 10^6).
 * Also convert between GeoPoint and Point3D
 * And calculate the resolution on a certain latitude and zoom level,
 */
public final class GeoPoint implements UiConstants
{
	public int lon, lat;
	private static FixedDecimal EQUATOR_CIRCUMFERENCE = new FixedDecimal(40075016685578L, -6L);

	public GeoPoint(int lon, int lat)
	{
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * Maps pixel x, y at zoom z to a location using the Mercator Projection,
	 * @return in microdegree longitude and latitude.
	 */
	public static GeoPoint toLonLat(Point3D p)
	{
		// Pixel span of the whole world is 2^shift, so at z=0 shift is 20; dividing by 2^(shift)
		// maps x into 0..2 and subtracting one centres it on -1..1 before scaling to ±180 degrees.
		int shift = (17 - p.posZ - 1) + 4;
		FixedDecimal xfd = new FixedDecimal(p.posX).dividedBy(1 << shift);
		int lon = (int) ((xfd.subtract(FixedDecimal.ONE)).times(180000000).longValue());
		FixedDecimal yfd = new FixedDecimal(p.posY).dividedBy(1 << shift);
		FixedDecimal fd = yfd.subtract(FixedDecimal.ONE).multiply(FixedDecimal.PI);
		fd = FixedDecimal.toDegrees(FixedDecimal.atan(FixedDecimal.exp(fd)));
		// Inverse Mercator gives 2*atan(exp(..)) minus 90 degrees; the result is negated on return
		// because screen y grows southward.
		int lat = (int) (fd.times(2000000).longValue() - 90000000);
		new StringBuffer().append("> toLonLat - shift:").append(shift).append(", x:").append(p.posX).append(", y:").append(p.posY).append(", z:").append(p.posZ).append(" => lat:").append(-lat).append(", lon:").append(lon).toString();
		Log.sync();
		return new GeoPoint(lon, -lat);
	}

	/**
	 * Maps lon, lat, z to x, y on screen using the Mercator Projection,
	 * @return in pixels x, y.
	 */
	public static Point3D fromLonLat(GeoPoint p, int zoom)
	{
		// Same shift as toLonLat, so the two conversions are inverses at equal zoom.
		int shift = (17 - zoom - 1) + 4;
		FixedDecimal m1 = new FixedDecimal(p.lon + 180000000, -6);
		FixedDecimal m2 = (m1.dividedBy(180));
		int x = (int) (m2.times(1 << shift).longValue());
		// Latitude is clamped to about ±85.051128, where Mercator y reaches the map edge; this
		// writes back into the passed GeoPoint.
		if(p.lat > 85051128)
			p.lat = 85051128;
		if(p.lat < -85051128)
			p.lat = -85051128;
		// Latitude is negated so that y increases toward the south, matching screen coordinates.
		FixedDecimal fd = new FixedDecimal(-p.lat, -6);
		FixedDecimal sinlat = FixedDecimal.toRadians(fd);
		fd = (FixedDecimal.sin(sinlat));
		fd = FixedDecimal.log((FixedDecimal.ONE.add(fd).divide(FixedDecimal.ONE.subtract(fd)))).divide(FixedDecimal.TWO_PI);
		fd = fd.add(FixedDecimal.ONE);
		int y = (int) (fd.times(1 << shift).longValue());
		new StringBuffer().append("fromLonLat - shift:").append(shift).append(", lat:").append(p.lon).append(", lon:").append(p.lat).append(", z:").append(zoom).append(" => x:").append(x).append(", y:").append(y).toString();
		Log.sync();
		return new Point3D(x, y, zoom);
	}

	/**
	 * Ground resolution in micrometers per pixel
	 */
	public static long groundResolution(int lat, int zoom)
	{
		// Resolution is symmetric about the equator, so only the magnitude of latitude matters.
		lat = Math.abs(lat);
		FixedDecimal latDec = new FixedDecimal(lat, -6);
		FixedDecimal sinVal = FixedDecimal.toRadians(latDec);
		FixedDecimal scaledEarth = EQUATOR_CIRCUMFERENCE.multiply(FixedDecimal.cos(sinVal));
		// Zoom 0 gives shift 25, i.e. 2^17 tiles of 256 (2^8) pixels across the circumference.
		int shift = (17 - zoom + 8);
		scaledEarth = scaledEarth.dividedBy(1 << shift);
		// Scales metres per pixel to micrometres per pixel.
		scaledEarth = scaledEarth.times(1000000L);
		return scaledEarth.longValue();
	}
}
