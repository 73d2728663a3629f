package Velleza;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Update and opening a group, from a first start with no serial number. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
	static Velleza_2 midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Emulator.start(null);
	}

	@Test
	public void test1FirstStartUpdatesByItself() throws Exception {
		Emulator.await(midlet, Alert.class, a -> a.getString().contains("needs to connect to the network"));
		// startApp waits for the user here without keeping a processor busy
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long cpu = threads.getThreadCpuTime(Emulator.starting.getId());
		Thread.sleep(1000);
		// Thread CPU time is in nanoseconds, so staying under 200,000,000 across a 1 second sleep
		// means the start thread used less than a fifth of a second while it waited.
		assertTrue(threads.getThreadCpuTime(Emulator.starting.getId()) - cpu < 200000000L);
		Emulator.alert(midlet, "needs to connect to the network");
		assertEquals("Welcome to Velleza!\nNew groups of links are ready.", Emulator.alert(midlet, "Welcome"));
		assertEquals("1001", midlet.store.readSetting("APP-SN"));
		assertEquals("", midlet.store.readSetting("MESSAGE"));
		List groups = Emulator.await(midlet, List.class, l -> true);
		assertEquals(java.util.Arrays.asList("Favourites", "Cities", "Landscapes"), Emulator.items(groups));
		SiteDataManager.KeyValueStore links = midlet.store.new KeyValueStore("CITIES");
		// The group's store holds link names and file names, alternating.
		assertArrayEquals(new String[] { "Harbour", "harbour.png", "Tower", "tower.png" }, links.getEntries());
		links.close();
	}

	@Test
	public void test2SameAnswerAgainIsNoUpdate() throws Exception {
		midlet.runUpdate();
		Emulator.alert(midlet, "No update available");
		assertEquals("1001", midlet.store.readSetting("APP-SN"));
	}

	@Test
	public void test3UnpaidGroupIsExpired() throws Exception {
		Emulator.choose(midlet, "Cities", "Select");
		Emulator.alert(midlet, "This Group subscription is EXPIRED!");
	}

	@Test
	public void test4PaidGroupOpensOnItsLinks() throws Exception {
		// Paying changes the catalogue for 1001, so this update is not an empty one.
		Emulator.server.pay("1001", "Cities", System.currentTimeMillis() + 3600000);
		// the server's message is in English only, so a German setting leaves the completion alert
		midlet.store.writeSetting("APP-LANG", "de");
		midlet.runUpdate();
		midlet.store.writeSetting("APP-LANG", "en");
		// The text is matched exactly, so the alert must carry no server message.
		Emulator.await(midlet, javax.microedition.lcdui.Alert.class, a -> a.getString().equals("Update completed!"));
		Emulator.choose(midlet, "Cities", "Select");
		Emulator.await(midlet, List.class, l -> Emulator.items(l).equals(java.util.Arrays.asList("Harbour", "Tower")));
	}

	@Test
	public void test5RefusedOrFailedRequestIsCommunicationsError() throws Exception {
		String authorization = midlet.store.readSetting("HTTP-AUTHORIZE");
		midlet.store.writeSetting("HTTP-AUTHORIZE", "");
		midlet.runUpdate();
		assertTrue(Emulator.alert(midlet, "Communications error!").contains("401"));
		midlet.store.writeSetting("HTTP-AUTHORIZE", authorization);

		Emulator.silentProxy().close();
		midlet.runUpdate();
		Emulator.useStandIn();
		Emulator.alert(midlet, "Communications error!");
	}

	@Test
	public void test6BadRecordIsUpdateError() throws Exception {
		// This file is plain text, not catalogue records. The URL stays set for test9.
		midlet.store.writeSetting("UPDATE-URL", "http://pics.example/land/notes.txt");
		midlet.runUpdate();
		Emulator.alert(midlet, "Update error!");
	}

	@Test
	public void test7AnswerReplacesTheGroupsJoinsExtraFieldsAndKeepsAnUnendedLastRecord() throws Exception {
		String answer = "SITE|Parks|PARKS|" + (System.currentTimeMillis() + 3600000)
				+ "|http://pics.example/land/|0|Parks|near the town\nSITELINKSFOR|PARKS\nSITELINK|Lake|lake.png";
		// The eighth field joins the seventh with a newline to form the group's info. The last
		// link record has no closing newline but is still kept, and the earlier groups are gone.
		assertTrue(midlet.store.processResponse(answer.getBytes("UTF-8")));
		assertArrayEquals(new String[] { "*", "Parks" }, midlet.store.getSiteIds());
		assertTrue(midlet.store.selectSite("Parks"));
		assertEquals("Parks\nnear the town", midlet.store.getCurrentInfo());
		assertArrayEquals(new String[] { "Lake" }, midlet.store.getLinkNames());
	}

	@Test
	public void test8GroupWithoutLinksIsReplacedNotDoubled() throws Exception {
		String answer = "SITE|Empty|EMPTY|" + (System.currentTimeMillis() + 3600000) + "|http://pics.example/land/|0|Empty\n";
		// Sending the same group, which has no links, twice must leave one entry, not two.
		assertTrue(midlet.store.processResponse(answer.getBytes("UTF-8")));
		assertTrue(midlet.store.processResponse(answer.getBytes("UTF-8")));
		assertArrayEquals(new String[] { "*", "Empty" }, midlet.store.getSiteIds());
	}

	@Test
	public void test9UpdateStartedDuringAnotherKeepsEachItsOwnRequest() throws Exception {
		ServerSocket silent = Emulator.silentProxy();
		Throwable[] failure = new Throwable[1];
		// The first update runs in its own thread, held by the silent proxy. Any exception it
		// throws is recorded in failure.
		Thread first = new Thread(midlet::runUpdate);
		first.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
		first.start();
		silent.setSoTimeout(10000);
		Socket held = silent.accept();
		Emulator.useStandIn();
		// UPDATE-URL still names the notes (test6)
		midlet.runUpdate();
		Emulator.alert(midlet, "Update error!");
		silent.close();
		// Closing the held socket ends the first request, so its own communications error comes
		// after the second update's error.
		held.close();
		first.join(5000);
		assertNull(failure[0]);
		Emulator.alert(midlet, "Communications error!");
	}
}
