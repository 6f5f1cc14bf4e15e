package com.soltavex.j2me;

import javax.microedition.midlet.MIDlet;

public class GTraker extends MIDlet {
	private TrackerMidlet screen = null;
	
	public GTraker() {
		screen = new TrackerMidlet(this);
	}

    public void startApp() {
    	screen.startApp();
    }    

    public void pauseApp() {
		// pauseApp is static on TrackerMidlet, so no instance is passed.
		TrackerMidlet.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
    }

}
