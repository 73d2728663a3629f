package Velleza;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import rollout.RolloutServer;

/** Hosts Velleza_2 in MicroEmulator in the test's JVM, as its Headless launcher does, with the
  * rollout stand-in as the HTTP proxy. */
class Emulator {

	static RolloutServer server;
	static Common common;
	static Thread starting;

	/** Starts the MIDlet with Velleza.jad, plus a Velleza-SN line when serial is not null. */
	static Velleza_2 start(String serial) throws Exception {
		// The English bundle is picked, so the tests can look for English labels and texts.
		System.setProperty("microedition.locale", "en-GB");
		// Port 0 lets the system choose a free port, which getPort reports.
		server = new RolloutServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		useStandIn();
		// A temporary copy takes the serial line, so Velleza.jad itself is never changed.
		File jad = File.createTempFile("velleza", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get("Velleza.jad")), "UTF-8");
		Files.write(jad.toPath(), (serial == null ? text : text + "Velleza-SN: " + serial + "\n").getBytes("UTF-8"));
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			// Requests to hand a URL to the platform are always refused.
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		// Record stores are kept in memory for this run. A later launch sees what an earlier one
		// wrote, but nothing reaches disk.
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--propertiesjad",
				jad.getPath(), "Velleza.Velleza_2")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return launch(null);
	}

	/** Starts with serial 4242, waits for the end of startApp, pays for both groups of the catalogue, and updates. */
	static Velleza_2 startPaid() throws Exception {
		Velleza_2 midlet = start("4242");
		// initMIDlet returns only when startApp ends, so the join waits for the whole start,
		// including its own update.
		starting.join();
		// Paid for one hour from now.
		server.pay("4242", "Landscapes", System.currentTimeMillis() + 3600000);
		server.pay("4242", "Cities", System.currentTimeMillis() + 3600000);
		midlet.runUpdate();
		alert(midlet, "Welcome");
		return midlet;
	}

	/** Starts the MIDlet (again) in a thread of its own, as startApp may wait for the user. */
	static Velleza_2 launch(Velleza_2 previous) throws InterruptedException {
		// startApp may block on an alert until it is dismissed, so it cannot run on the test's
		// thread.
		starting = new Thread(() -> common.initMIDlet(true));
		starting.start();
		// Gives up after 300 tries of 50 ms, about 15 seconds.
		for (int i = 0; i < 300; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			try {
				// Skipping the previous instance makes a relaunch return the new MIDlet, not the
				// old one still registered.
				if (m instanceof Velleza_2 && m != previous && ((Velleza_2) m).currentDisplayable() != null)
					return (Velleza_2) m;
			} catch (NullPointerException e) {
				// startApp has not made its display yet
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Runs what the display has queued so far. */
	static void settle(Velleza_2 midlet) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the count reaching zero means
		// those are done.
		Display.getDisplay(midlet).callSerially(done::countDown);
		done.await();
	}

	/** Waits until the current displayable passes the test, and returns it. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T await(Velleza_2 midlet, Class<T> type, Predicate<T> test) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			settle(midlet);
			Displayable d = midlet.currentDisplayable();
			if (type.isInstance(d) && test.test((T) d))
				return (T) d;
			Thread.sleep(50);
		}
		Displayable d = midlet.currentDisplayable();
		throw new AssertionError("not shown: " + type.getSimpleName() + ", current: " + d + " " + (d instanceof Alert ? ((Alert) d).getString() : d.getTitle()));
	}

	/** Presses the command with this label on the current displayable, as a user does. */
	static void press(Velleza_2 midlet, String label) throws Exception {
		Displayable d = midlet.currentDisplayable();
		// getCommands and getCommandListener are not public and must be declared on Displayable
		// itself, hence the reflection in call.
		for (Object c : (Vector<?>) call(d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Waits for an alert, dismisses it with OK and returns its text. */
	static String alert(Velleza_2 midlet, String part) throws Exception {
		Alert a = await(midlet, Alert.class, x -> x.getString().contains(part));
		press(midlet, "OK");
		return a.getString();
	}

	/** Selects the item with this text on the current list and presses the command. */
	static void choose(Velleza_2 midlet, String item, String command) throws Exception {
		select(midlet, item);
		press(midlet, command);
	}

	static void select(Velleza_2 midlet, String item) throws Exception {
		List list = await(midlet, List.class, l -> items(l).contains(item));
		// With duplicate texts, the first one is selected.
		list.setSelectedIndex(items(list).indexOf(item), true);
	}

	static java.util.List<String> items(List list) {
		java.util.List<String> items = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}

	/** Points the app's HTTP at a socket that takes the request and does not answer. */
	static ServerSocket silentProxy() throws Exception {
		// A backlog of one on loopback. The connection is made, but the request is never read or
		// answered until release.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		return socket;
	}

	/** Drops the request the silent proxy holds, and points the app's HTTP at the stand-in again. */
	static void release(ServerSocket socket) throws Exception {
		// accept blocks until a request has reached the socket, so call this only after one was
		// sent.
		Socket taken = socket.accept();
		socket.close();
		taken.close();
		useStandIn();
	}

	static void useStandIn() {
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}
}
