/*
 * Receives location callbacks from a MIDP location provider and hands usable fixes to the owning
 * AppModel, setting its locationStatus to "gps" before calling updateLocation. A null Location,
 * null coordinates or a fix of exactly zero latitude and longitude is dropped before the owner is
 * touched. Provider state changes become status strings, and updateLocationStatus then reports
 * them.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class LocationHandler implements LocationListener
{
	private AppModel owner;
	/**
	 * Package-visible so other code can assign it; stop does nothing until it is set.
	 */
	LocationProvider provider;

	/**
	 * Constructor,and store outer instance
	 */
	public LocationHandler(AppModel owner)
	{
		this.owner = owner;
	}

	/**
	 * Ends the updates of the provider
	 */
	public final void stop()
	{
		if(provider != null)
			provider.setLocationListener(null, -1, -1, -1);
	}

	/**
	 * Given the new Location,update the owner of this handler
	 */
	public final void locationUpdated(LocationProvider provider, Location location)
	{
		if(location == null)
		{
			Log.error("OmniLocationListener", "> locationUpdated - GPS has null location");
			return;
		}
		if(location.getQualifiedCoordinates() == null)
		{
			Log.error("OmniLocationListener", "> locationUpdated - GPS has null QualifiedCoordinates");
			return;
		}

		//ignore if latitude and longitude are both zero
		double lat = location.getQualifiedCoordinates().getLatitude();
		double lon = location.getQualifiedCoordinates().getLongitude();
		// A reading of exactly 0.0, 0.0 counts as no fix, so a real position at that point is
		// ignored too.
		if((lat == 0.0D) && (lon == 0.0D))
		{
			return;
		}
		new StringBuffer().append("> locationUpdated: Lat: ").append(location.getQualifiedCoordinates().getLatitude()).append(", Lon: ").append(location.getQualifiedCoordinates().getLongitude()).append(", Alt: ").append(location.getQualifiedCoordinates().getAltitude()).toString();
		Log.sync();
		// record the location source
		owner.locationStatus = "gps";
		owner.updateLocation(location);
	}

	/**
	 * Called if state has changed
	 */
	public final void providerStateChanged(LocationProvider locationprovider, int newState)
	{
		if (newState == LocationProvider.OUT_OF_SERVICE)
		{
			owner.locationStatus = "out-of-service";
		}
		else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE)
		{
			owner.locationStatus = "unavailable";
		}
		// For AVAILABLE the status string keeps its previous value, but the owner is still
		// notified.
		owner.updateLocationStatus();
	}
}
