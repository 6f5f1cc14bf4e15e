package com.soltavex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// ////////////////////////////// INTERFACE OF CONTROLLER\ //////////////////////////

public interface ScreenHost {
	/**
	 * AppController implements this, and its constructor sets itself as the model's screenHost.
	 */
	public Display getDisplay();

	public Displayable getSavedScreen();

	public void showScreen(Displayable d);

	public void setStatus(boolean status, String message);
}
