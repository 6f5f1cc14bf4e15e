/*
 * Stand-in for JSR-179's LocationListener, which no registry serves.
 */
package javax.microedition.location;

public interface LocationListener
{
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
