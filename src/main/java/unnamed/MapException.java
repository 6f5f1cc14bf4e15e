/*
 * Checked exception whose message joins an optional text, an optional source position and an
 * optional cause; with a cause present, printStackTrace prints that message, then the cause's own
 * trace.
 */
package unnamed;

public final class MapException extends Exception {
	private Throwable cause;

	public MapException(String message, SourcePosition sourceposition, Throwable t) {
		super(((message == null) ? "" : (message + " "))
				+ ((sourceposition == null) ? "" : ("(position:" + sourceposition.getPosition() + ") "))
				+ ((t == null) ? "" : ("caused by: " + t)));
		cause = t;
	}

	public final void printStackTrace() {
		if (cause == null)
			super.printStackTrace();
		else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
}
