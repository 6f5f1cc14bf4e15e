package com.soltavex.j2me;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import unnamed.RecordStoreUtil;

/**
 * Runs a MIDlet of the suite in MicroEmulator inside the test JVM, against the service stand-in
 * reached through the proxy setting, and works its screens as a user does.
 */
final class Phone {
	static HttpServer service;

	static void startService() throws Exception {
		// One service serves the whole JVM; later calls reuse it and the proxy it set.
		if (service == null) {
			// the stand-in is a one-file program in the default package
			service = (HttpServer) Class.forName("GTrakerService").getMethod("start", int.class, String.class)
					.invoke(null, 0, "stubs/server/data");
			// Every http request of the MIDlets and of get goes to this proxy, so the host in
			// their URLs is never looked up.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		}
	}

	/** Starts the MIDlet on a phone whose stores are empty. */
	static MIDlet start(Class<? extends MIDlet> midlet) {
		// The first call boots the emulator with this MIDlet on empty stores; later calls delete
		// the stores, then restart.
		if (MIDletBridge.getMicroEmulator() == null) {
			// The system class loader makes the MIDlet's classes the ones the tests see, Config's
			// statics included.
			Headless.main(new String[] { "--usesystemclassloader", midlet.getName() });
			return MIDletBridge.getCurrentMIDlet();
		}
		for (String store : new String[] { "gTrakerSettings", "gAgentSettings", "gTrakerFavorites" })
			RecordStoreUtil.deleteStore(store);
		return restart();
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
		// 200 tries 50 ms apart is about 10 s before failing.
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

	/** Dismisses the alert shown over the screen. */
	static void dismiss(MIDlet midlet, Displayable screen) throws InterruptedException {
		// Showing the screen again is the dismissal; the wait confirms it took.
		Display.getDisplay(midlet).setCurrent(screen);
		await(midlet, screen);
	}

	static String describe(Displayable d) {
		return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
	}

	/** Runs the command kept in the listener's field on the screen of another field. */
	static void press(Object listener, String command, String screen) {
		((CommandListener) listener).commandAction((Command) get(listener, command), (Displayable) get(listener, screen));
	}

	/** Sets the text fields named by the odd arguments to the even ones. */
	static void fill(Object host, String... fieldsAndValues) {
		// Arguments come in name-value pairs; an odd count throws, and a later pair overwrites an
		// earlier one for the same field.
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			((TextField) get(host, fieldsAndValues[i])).setString(fieldsAndValues[i + 1]);
	}

	/** Waits until the item's text holds the given text, and the request that set it has ended. */
	static String awaitText(StringItem item, String part) throws InterruptedException {
		// A null text counts as not there yet.
		for (int i = 0; i < 200 && (item.getText() == null || !item.getText().contains(part)); i++)
			Thread.sleep(50);
		// The text can show before its request thread ends, so the threads are awaited too.
		awaitReplies();
		assertTrue(item.getText(), item.getText() != null && item.getText().contains(part));
		return item.getText();
	}

	/** Registers an account on the service, as the tracker's Register does, and returns its ID. */
	static String register() throws Exception {
		String reply = get("register?cmd=register&fname=Ann&lname=Lee&email=ann@example.org&pass=x"
				+ "&phone=5550001&addr=1+Main+St&city=Elk+Grove&st=CA&zip=95624&co=USA");
		// The ID is the 12 characters after the first '[', such as "ABCDEFGHJKLM".
		return reply.substring(reply.indexOf('[') + 1, reply.indexOf('[') + 13);
	}

	/** Asks the service, through the proxy, as the suite does. */
	static String get(String request) throws Exception {
		// readAllBytes needs Java 9 or later; the reply is decoded as UTF-8.
		return new String(new java.net.URL("http://www.tracker.example/gTraker/" + request).openStream().readAllBytes(),
				"UTF-8");
	}

	/**
	 * Starts the tracker on a new phone, validates a new account of the service as the account form
	 * does, agrees to the privacy policy and waits for the map.
	 */
	static TrackerMidlet activatedTracker(String phoneNumber) throws Exception {
		String id = register();
		MIDlet midlet = start(GTraker.class);
		TrackerMidlet tracker = get(midlet, "screen");
		await(midlet, (Displayable) get(tracker, "accountForm"));
		fill(tracker, "accountIdField", id, "userNameField", "ann", "phoneNumberField", phoneNumber, "phoneNameField",
				"Ann's phone");
		press(tracker, "saveCommand", "accountForm");
		awaitText((StringItem) get(tracker, "activationMessageItem"), "validated");
		// Exit on the activation form brings up the policy dialog; its "second" command agrees.
		press(tracker, "exitCommand", "activationForm");
		unnamed.DialogMenu policy = get(tracker, "confirmDialog");
		await(midlet, policy.screen);
		policy.commandAction(get(policy, "second"), policy.screen);
		await(midlet, tracker.mapCanvas);
		return tracker;
	}

	/** Touches the canvas: "pointerPressed" or "pointerReleased" at (x, y). */
	static void touch(javax.microedition.lcdui.Canvas canvas, String event, int x, int y) throws Exception {
		// getDeclaredMethod looks at the canvas's own class only, so the handler must be declared
		// there. The pointer handlers are protected, hence setAccessible.
		java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod(event, int.class, int.class);
		m.setAccessible(true);
		m.invoke(canvas, x, y);
	}

	/** Paints the canvas as the phone does, and returns what it painted. */
	static javax.microedition.lcdui.Image paint(javax.microedition.lcdui.Canvas canvas) throws Exception {
		java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		// A mutable image of the canvas size, whose pixels can be read back with getRGB.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
		paint.invoke(canvas, screen.getGraphics());
		return screen;
	}

	/** Taps the marker of the style at (x, y) on the painted map, then the row of its popup. */
	static void tapMarker(unnamed.MapCanvas canvas, int x, int y, int style, int row) throws Exception {
		// Markers are hit-tested where they were last painted, so the canvas is painted before the
		// tap.
		paint(canvas);
		touch(canvas, "pointerReleased", x, y);
		assertTrue("a marker at " + x + "," + y, get(canvas, "popupVisible"));
		Object popup = get(canvas, "popup");
		org.junit.Assert.assertEquals(style, (int) get(popup, "style"));
		int left = get(popup, "left"), top = get(popup, "top"), height = get(popup, "rowHeight");
		// 2 px in from the left and 1 px below the row's top: with top 40, rowHeight 20 and row 5,
		// y is 141.
		touch(canvas, "pointerReleased", left + 2, top + row * height + 1);
	}

	/** Waits until the suite's requests on their own threads have ended, their replies read. */
	static void awaitReplies() throws InterruptedException {
		// Threads are matched by class name and waited for up to 10 s each; a thread started after
		// this loop is not awaited.
		for (Thread request : Thread.getAllStackTraces().keySet())
			if (request.getClass().getName().matches("unnamed\\.AppModel\\$.*|com\\.soltavex\\.j2me\\..*Thread"))
				request.join(10000);
	}

	/** Waits until the condition holds. */
	static void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		// The condition is checked once more, so one that turns true on the last try still passes.
		assertTrue(what, condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		// getDeclaredField sees one class only, so superclasses are searched too; a subclass field
		// shadows one of the same name above it.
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
