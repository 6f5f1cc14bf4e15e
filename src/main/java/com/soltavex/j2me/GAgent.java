package com.soltavex.j2me;

import javax.microedition.midlet.MIDlet;

import unnamed.Log;

public class GAgent extends MIDlet {
	private AppController controller = null;
	
	public GAgent() {
		controller = new AppController(this);
	}

    public void startApp() {
    	controller.start2();
    }    

    public void pauseApp() {
    	AppController current = controller;
		Log.info("OmniRunner", "pauseApp...");
		current.display.setCurrent(null);
    }

    public void destroyApp(boolean unconditional) {
    }

}
