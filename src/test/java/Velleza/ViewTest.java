package Velleza;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** View a link of a paid group, directly and through the image proxy, and Cancel. */
public class ViewTest {
	static Velleza_2 midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Emulator.startPaid();
	}

	/** Opens the group and views the link, as Select and View do; returns the picture shown. */
	static Image view(String group, String link) throws Exception {
		midlet.clearAndReload();
		Emulator.choose(midlet, group, "Select");
		Emulator.choose(midlet, link, "View");
		ImageForm form = Emulator.await(midlet, ImageForm.class, f -> true);
		assertEquals(link, form.getTicker().getString());
		return ((ImageItem) form.get(0)).getImage();
	}

	@Test
	public void directLinkShowsItsPictureAndBackReturnsToTheList() throws Exception {
		Image lake = view("Landscapes", "Lake");
		// 160 x 120 fits the 176 pixel screen, so it is shown unscaled.
		assertEquals(160, lake.getWidth());
		assertEquals(120, lake.getHeight());
		Emulator.press(midlet, "Back");
		Emulator.await(midlet, List.class, l -> Emulator.items(l).contains("Lake"));
	}

	@Test
	public void pictureWiderThanTheScreenIsScaledToItsWidth() throws Exception {
		Image panorama = view("Landscapes", "Panorama");
		// 400 x 100 on the default device's 176 pixel wide screen
		assertEquals(176, panorama.getWidth());
		// Scale 176 / 400 = 0.44, so the height is 100 x 0.44 = 44.
		assertEquals(44, panorama.getHeight());
	}

	@Test
	public void proxyLinkIsFittedToTheScreenByTheProxy() throws Exception {
		// 80 x 200, fitted by the proxy into the 176 x 176 screen it is sent
		Image tower = view("Cities", "Tower");
		assertEquals(70, tower.getWidth());
		// Scale min(176/80, 176/200) = 0.88: 80 x 0.88 = 70.4, cut to 70, and 200 x 0.88 = 176.
		assertEquals(176, tower.getHeight());
	}

	@Test
	public void dataThatIsNoPictureReturnsToTheList() throws Exception {
		midlet.clearAndReload();
		Emulator.choose(midlet, "Landscapes", "Select");
		Emulator.select(midlet, "Notes");
		// Downloads the selected link without pressing View.
		midlet.runDownload();
		Emulator.await(midlet, List.class, l -> Emulator.items(l).contains("Notes"));
	}

	@Test
	public void cancelOnTheConnectingScreenReturnsToTheList() throws Exception {
		midlet.clearAndReload();
		Emulator.choose(midlet, "Landscapes", "Select");
		// Opened after the group is shown, so only the View request is held.
		ServerSocket silent = Emulator.silentProxy();
		try {
			Emulator.choose(midlet, "Hills", "View");
			Emulator.await(midlet, ConnectingForm.class, f -> true);
			Emulator.press(midlet, "Cancel");
			Emulator.await(midlet, List.class, l -> Emulator.items(l).contains("Hills"));
		} finally {
			Emulator.release(silent);
		}
	}
}
