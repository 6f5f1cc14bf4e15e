package com.soltavex.j2me;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Log;

public class GAgent extends MIDlet {
	private AppController controller = null;
	// the screen shown when the phone paused the agent; startApp shows it again on resume
	private Displayable pausedScreen = null;
	private boolean started = false;
	
	public GAgent() {
		controller = new AppController(this);
	}

    /**
     * The controller builds its forms on the first start only; later starts restore the screen
     * saved by pauseApp.
     */
    public void startApp() {
    	if (started)
    		controller.display.setCurrent(pausedScreen);
    	else
    		controller.startApp();
    	started = true;
    }    

    public void pauseApp() {
		Log.info("OmniRunner", "pauseApp...");
		pausedScreen = controller.display.getCurrent();
		controller.display.setCurrent(null);
    }

    public void destroyApp(boolean unconditional) {
    }

}
