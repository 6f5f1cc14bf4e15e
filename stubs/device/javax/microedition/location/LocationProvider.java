/*
 * Stand-in for JSR-179's LocationProvider, which no registry serves: a GPS receiver that replays
 * the positions named by the system property "gtraker.gps" ("lat,lon;lat,lon;..." in degrees),
 * one position every interval, the last one repeated. With the property unset, getInstance fails
 * as it does on a phone without GPS.
 */
package javax.microedition.location;

import java.util.Vector;

public class LocationProvider implements Runnable
{
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private final Vector track;
	private LocationListener listener;
	private int interval;
	private Thread thread;

	private LocationProvider(Vector track)
	{
		this.track = track;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException
	{
		String setting = System.getProperty("gtraker.gps");
		if (setting == null || setting.trim().length() == 0)
			throw new LocationException("no GPS receiver");
		Vector track = new Vector();
		int start = 0;
		while (start < setting.length())
		{
			int end = setting.indexOf(';', start);
			if (end < 0)
				end = setting.length();
			String point = setting.substring(start, end).trim();
			int comma = point.indexOf(',');
			if (comma > 0)
				track.addElement(new QualifiedCoordinates(Double.parseDouble(point.substring(0, comma).trim()),
						Double.parseDouble(point.substring(comma + 1).trim()), 0, 10));
			start = end + 1;
		}
		if (track.isEmpty())
			throw new LocationException("no GPS position in " + setting);
		return new LocationProvider(track);
	}

	/**
	 * Starts the replay to the listener; a null listener stops it. interval is in seconds, -1 for
	 * the receiver's own rate of one second.
	 */
	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge)
	{
		this.listener = listener;
		// Interval 0 or below gives one-second updates, and timeout and maxAge are ignored;
		// JSR-179 sends no updates for 0 and rejects values below -1.
		this.interval = interval > 0 ? interval : 1;
		if (listener != null && thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run()
	{
		for (int i = 0;; i++)
		{
			LocationListener l;
			long wait;
			synchronized (this)
			{
				l = listener;
				wait = interval * 1000L;
				if (l == null)
				{
					thread = null;
					return;
				}
			}
			Location fix = new Location((QualifiedCoordinates) track.elementAt(Math.min(i, track.size() - 1)));
			l.locationUpdated(this, fix);
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
