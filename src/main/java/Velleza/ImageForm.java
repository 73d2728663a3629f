/*
 * Displays one decoded image at a time, narrowed to the screen width when it is wider, with an
 * optional scrolling message, and returns to the caller's screen on Back. The constructor measures
 * the usable area through a throwaway Canvas. showImage records the screen to return to, decodes
 * and scales the bytes, then reuses one ImageItem and one Ticker across calls. commandAction drops
 * the image fields and hands the stored screen to the midlet's show method.
 */
package Velleza;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Ticker;

//**************************************************************************//
//
// IMAGE DISPLAY FORM
//
//**************************************************************************//

public class ImageForm extends Form implements CommandListener {
	private Velleza_2 midlet;
	private Command backCommand;

	/**
	 * Set by every showImage call, even one that then fails; null until showImage has run, so Back
	 * before any call passes null to show.
	 */
	private Displayable previous;

	private Image scaledImage = null;
	private String tickerText = null;
	private ImageItem imageItem = null;
	private Ticker ticker = null;

	private int maxWidth;
	private int maxHeight;

	/**
	 * Canvas is abstract, so this empty subclass exists only so its width and height can be read.
	 */
	private static class SizeProbeCanvas extends Canvas {
		private final ImageForm outer;

		public SizeProbeCanvas(ImageForm form) {
			outer = form;
		}

		public void paint(Graphics g) {
		}
	}

	public ImageForm(Velleza_2 midlet) {
		super(midlet.strings.getString(midlet.strings.appTitle));

		this.midlet = midlet;

		backCommand = new Command(
				midlet.strings.getString(
						midlet.strings.backLabel),
				Command.BACK,
				1);

		addCommand(backCommand);
		setCommandListener(this);

		/* Figure out the size of the Canvas */
		SizeProbeCanvas probe = new SizeProbeCanvas(this);
		// The probe is never shown; only its reported size is kept as the limit for incoming
		// images.
		maxWidth = probe.getWidth();
		maxHeight = probe.getHeight();
	}

	public void commandAction(Command cmd, Displayable s) {
		if (cmd == backCommand) {
			/* Drop references to the image data before going back */
			scaledImage = null;
			tickerText = null;

			midlet.show(previous);
		}
	}

	/**
	 * Nearest-neighbour scaling that keeps the aspect ratio: for each destination pixel the clip
	 * is cut to that one pixel and the whole source is drawn shifted so the matching source pixel
	 * lands under it. For a 200x100 source and w 176 the height is 176*100/200 = 88; at column 10
	 * the source column is 10*200/176 = 11, so the image is drawn at x = -1.
	 */
	private Image scaleToWidth(Image img, int w) {
		int srcWidth = img.getWidth();
		int srcHeight = img.getHeight();
		int destWidth = w;
		int destHeight = destWidth * srcHeight / srcWidth;

		/*
		 * Create a new image of the destination size and scale the source
		 * onto it pixel by pixel
		 */
		Image d = Image.createImage(destWidth, destHeight);
		Graphics g = d.getGraphics();

		for (int h = 0; h < destHeight; h++) {
			for (int wi = 0; wi < destWidth; wi++) {
				g.setClip(wi, h, 1, 1);

				int dx = wi - (wi * srcWidth / destWidth);
				int dy = h - (h * srcHeight / destHeight);
				g.drawImage(img, dx, dy, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Returns an immutable copy of the mutable drawing buffer.
		return Image.createImage(d);
	}

	public boolean showImage(byte[] image_data, String message, Displayable p) {
		previous = p;
		tickerText = message;

		try {
			Image tmp = Image.createImage(image_data, 0, image_data.length);

			if (tmp == null) {
				return false;
			}

			// Images no wider than the screen are shown unscaled, whatever their height.
			if (tmp.getWidth() > maxWidth) {
				/* Scale bitmap */
				scaledImage = scaleToWidth(tmp, maxWidth);
			} else {
				/* Show bitmap as it is */
				scaledImage = tmp;
			}
		} catch (Exception e) {
			// Decoding and creation errors end here, such as bytes in no supported image format or
			// a scaled height of zero; scaledImage then keeps the image from the previous call.
			return false;
		}

		if (scaledImage != null) {

			// The item is appended only on the first successful call; later calls swap its image,
			// so the form holds at most one item.
			if (imageItem == null) {
				imageItem = new ImageItem(
						null,
						scaledImage,
						ImageItem.LAYOUT_CENTER,
						null);

				append(imageItem);
			} else {
				imageItem.setImage(scaledImage);
			}

			if (message != null) {
				// One Ticker object is reused across calls; only its text changes.
				if (ticker == null) {
					ticker = new Ticker(message);
				} else {
					ticker.setString(message);
				}

				setTicker(ticker);
			} else {
				/* Make sure there's no legacy message */
				setTicker(null);
			} // if
		} // if

		return true;
	}
}
