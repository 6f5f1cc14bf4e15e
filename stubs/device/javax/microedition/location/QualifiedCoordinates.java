/*
 * Stand-in for JSR-179's QualifiedCoordinates, which no registry serves: a point with its accuracy
 * in metres.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates
{
	private final float horizontalAccuracy;

	/**
	 * Takes no vertical accuracy, unlike JSR-179's five-argument constructor.
	 */
	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy)
	{
		super(latitude, longitude, altitude);
		this.horizontalAccuracy = horizontalAccuracy;
	}

	public float getHorizontalAccuracy()
	{
		return horizontalAccuracy;
	}
}
