/*
 * Stand-in for JSR-238's ResourceException, which no registry serves.
 */
package javax.microedition.global;

/**
 * Carries no error code, unlike JSR-238's, which takes one.
 */
public class ResourceException extends RuntimeException
{
	public ResourceException(String message)
	{
		super(message);
	}
}
