/*
 * Starts the MIDlet with serial 4242 in its descriptor and walks one session in name order: the
 * first screen and settings, About, Back, a second start of a new instance over the same store,
 * and Exit. Each test acts on the screen the one before left.
 */
package Velleza;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, About, Back, the next start and Exit, with a serial number in the descriptor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static Velleza_2 midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Emulator.start("4242");
	}

	@Test
	public void test1StartShowsTheGroupListAndCountsItself() throws Exception {
		List groups = Emulator.await(midlet, List.class, l -> true);
		// With the serial in the descriptor, the first screen lists only Favourites, and the
		// serial is copied to APP-SN.
		assertEquals(Arrays.asList("Favourites"), Emulator.items(groups));
		assertEquals("1", midlet.store.readSetting("APP-USE-COUNT"));
		assertEquals("4242", midlet.store.readSetting("APP-SN"));
	}

	@Test
	public void test2AboutShowsTheDescriptorAndTheSerial() throws Exception {
		Emulator.press(midlet, "About...");
		Form about = Emulator.await(midlet, Form.class, f -> true);
		assertEquals("Velleza 2.0\n"
				+ "Copyright (c) 2004-" + Calendar.getInstance().get(Calendar.YEAR) + "\n"
				+ "Example Mobile Ltd\n"
				+ "http://www.linkportal.example\n"
				+ "Groups of links with their pictures, from a subscription server\n\n"
				+ "SN:\n4242", ((StringItem) about.get(0)).getText());
	}

	@Test
	public void test3BackReturnsToTheList() throws Exception {
		Emulator.press(midlet, "Back");
		Emulator.await(midlet, List.class, l -> Emulator.items(l).equals(Arrays.asList("Favourites")));
	}

	@Test
	public void test4NextStartCountsItselfAndKeepsTheStoredLanguage() throws Exception {
		// The stored fr setting wins over the en-GB device locale that Emulator.start set. The use
		// count carries on from 1 because the store is kept between starts.
		midlet.store.writeSetting("APP-LANG", "fr");
		midlet = Emulator.launch(midlet);
		Emulator.await(midlet, List.class, l -> Emulator.items(l).equals(Arrays.asList("Favoris")));
		assertEquals("2", midlet.store.readSetting("APP-USE-COUNT"));
	}

	@Test
	public void test5ExitEndsTheApp() throws Exception {
		// The Exit label is French after test4. The loop waits up to 100 times 50 ms for the
		// MIDlet to stop being current.
		Emulator.press(midlet, "Sortir");
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
