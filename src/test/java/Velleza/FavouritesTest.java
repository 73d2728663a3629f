/*
 * Chains favourites scenarios on one paid MIDlet, with serial 4242 and both groups paid for an
 * hour. Each test starts from the store and the screen the one before left, so the tests run in
 * name order and cannot run alone. The helpers act as a user does: reload, choose a group, act on
 * a link, then wait for the alert that answers.
 */
package Velleza;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Favourites: add, the next start, View, remove, and an update that drops a group. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {
	static Velleza_2 midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Emulator.startPaid();
	}

	static void add(String group, String link, String answer) throws Exception {
		midlet.clearAndReload();
		Emulator.choose(midlet, group, "Select");
		Emulator.choose(midlet, link, "Add Favourites");
		Emulator.alert(midlet, answer);
	}

	static void openFavourites(String... links) throws Exception {
		midlet.clearAndReload();
		Emulator.choose(midlet, "Favourites", "Select");
		// Passes only when the list holds exactly these links, in this order.
		Emulator.await(midlet, List.class, l -> Emulator.items(l).equals(Arrays.asList(links)));
	}

	@Test
	public void test1AddingTwiceSaysAlreadyInFavourites() throws Exception {
		add("Landscapes", "Lake", "Added to Favourites");
		add("Landscapes", "Lake", "Already in Favourites");
	}

	@Test
	public void test2NextStartOpensOnTheFavourites() throws Exception {
		add("Landscapes", "Hills", "Added to Favourites");
		add("Landscapes", "Panorama", "Added to Favourites");
		add("Cities", "Harbour", "Added to Favourites");
		// The new instance opens on the favourites sorted by name, not in the order they were
		// added: Lake went in first and Harbour last.
		midlet = Emulator.launch(midlet);
		Emulator.await(midlet, List.class,
				l -> Emulator.items(l).equals(Arrays.asList("Harbour", "Hills", "Lake", "Panorama")));
	}

	@Test
	public void test3RemovingFromTheMiddleKeepsViewOnTheRightLink() throws Exception {
		// Lake is the third of the four favourites this start left showing.
		Emulator.choose(midlet, "Lake", "Rem. Favourite");
		Emulator.alert(midlet, "Removed from Favourites");
		Emulator.choose(midlet, "Panorama", "View");
		ImageForm form = Emulator.await(midlet, ImageForm.class, f -> true);
		assertEquals("Panorama", form.getTicker().getString());
		// A width of 176 is Panorama's 400 pixel wide picture scaled to the screen, so the picture
		// opened belongs to Panorama and not to a neighbouring link.
		assertEquals(176, ((ImageItem) form.get(0)).getImage().getWidth());
	}

	@Test
	public void test4FavouriteOfAnUnpaidGroupIsExpired() throws Exception {
		Emulator.server.pay("4242", "Cities", 0);
		midlet.runUpdate();
		Emulator.alert(midlet, "Welcome");
		// The expired group and its favourite both stay listed; only viewing the favourite is
		// refused.
		assertEquals(Arrays.asList("Favourites", "Cities", "Landscapes"),
				Emulator.items(Emulator.await(midlet, List.class, l -> true)));
		openFavourites("Harbour", "Hills", "Panorama");
		Emulator.choose(midlet, "Harbour", "View");
		Emulator.alert(midlet, "EXPIRED");
	}

	@Test
	public void test5UpdateDropsTheFavouritesOfAGroupThatIsGone() throws Exception {
		// The answer holds only Landscapes, and Lake is not among its links. Harbour goes with the
		// dropped Cities group.
		String landscapes = "SITE|Landscapes|LANDSCAPES|" + (System.currentTimeMillis() + 3600000)
				+ "|http://pics.example/land/|0|Landscapes\nSITELINKSFOR|LANDSCAPES\n"
				+ "SITELINK|Hills|hills.png\nSITELINK|Panorama|panorama.png\n";
		assertTrue(midlet.store.processResponse(landscapes.getBytes("UTF-8")));
		openFavourites("Hills", "Panorama");
	}

	@Test
	public void test6RemovingTheLastReturnsToTheGroupsAndLeavesFavouritesEmpty() throws Exception {
		Emulator.choose(midlet, "Hills", "Rem. Favourite");
		Emulator.alert(midlet, "Removed from Favourites");
		Emulator.choose(midlet, "Panorama", "Rem. Favourite");
		// Removing the last favourite brings no alert to wait for. The group list shows at once,
		// without Cities since test5.
		Emulator.await(midlet, List.class, l -> Emulator.items(l).equals(Arrays.asList("Favourites", "Landscapes")));
		// the group list keeps none of the emptied list's commands
		assertThrows(AssertionError.class, () -> Emulator.press(midlet, "View"));
		Emulator.choose(midlet, "Favourites", "Select");
		Emulator.alert(midlet, "Empty content");
	}
}
