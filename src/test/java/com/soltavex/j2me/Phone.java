package com.soltavex.j2me;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs a MIDlet of the suite in MicroEmulator inside the test JVM, against the service stand-in
 * reached through the proxy setting, and works its screens as a user does.
 */
final class Phone {
	static HttpServer service;

	static void startService() throws Exception {
		if (service == null) {
			// the stand-in is a one-file program in the default package
			service = (HttpServer) Class.forName("GTrakerService").getMethod("start", int.class, String.class)
					.invoke(null, 0, "stubs/server/data");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		}
	}

	static MIDlet start(Class<? extends MIDlet> midlet) {
		Headless.main(new String[] { "--usesystemclassloader", midlet.getName() });
		return MIDletBridge.getCurrentMIDlet();
	}

	/** A new instance of the MIDlet, as after the phone restarted it; the RMS stores stay. */
	static MIDlet restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable shown(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the screen is shown, or an alert whose next screen it is. */
	static void await(MIDlet midlet, Displayable screen) throws InterruptedException {
		for (int i = 0; i < 200 && shown(midlet) != screen; i++)
			Thread.sleep(50);
		if (shown(midlet) != screen)
			fail("shown: " + describe(shown(midlet)) + ", expected: " + describe(screen));
	}

	/** Waits for an alert and returns its text. */
	static String awaitAlert(MIDlet midlet) throws InterruptedException {
		for (int i = 0; i < 200 && !(shown(midlet) instanceof Alert); i++)
			Thread.sleep(50);
		if (!(shown(midlet) instanceof Alert))
			fail("no alert, shown: " + describe(shown(midlet)));
		return ((Alert) shown(midlet)).getString();
	}

	static String describe(Displayable d) {
		return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
	}

	/** Runs the command kept in the listener's field on the screen of another field. */
	static void press(Object listener, String command, String screen) {
		((CommandListener) listener).commandAction((Command) get(listener, command), (Displayable) get(listener, screen));
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}
}
