/*
 * Stand-in for JSR-179's LocationException, which no registry serves.
 */
package javax.microedition.location;

public class LocationException extends Exception
{
	public LocationException(String s)
	{
		super(s);
	}
}
