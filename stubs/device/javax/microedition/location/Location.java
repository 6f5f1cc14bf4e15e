/*
 * Stand-in for JSR-179's Location, which no registry serves: one fix of the replayed track.
 */
package javax.microedition.location;

/**
 * Only coordinates; JSR-179's timestamp and speed getters are absent.
 */
public class Location
{
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates)
	{
		this.coordinates = coordinates;
	}

	public QualifiedCoordinates getQualifiedCoordinates()
	{
		return coordinates;
	}
}
