package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Told when a confirmation dialog closes with its first option.
 */
public interface LocationListener2
{
	/**
	 * @param d the screen the dialog was shown over
	 */
	void onScreenClosed(Displayable d);
}
