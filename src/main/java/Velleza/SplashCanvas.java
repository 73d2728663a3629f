package Velleza;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Canvas to display the application splash screen.
  */
public class SplashCanvas extends Canvas {

private Velleza_2 owner = null;
private Image splashImage = null;
private boolean ready;

/** Creates a canvas showing the splash screen. */
public SplashCanvas (Velleza_2 owner) {
  this.owner = owner;
  try {
    // Any load failure leaves splashImage null, which makes paint draw the text instead.
    splashImage = Image.createImage ("/Velleza/images/CotsSplash.png");
  } catch (Exception e) {
    splashImage = null;
  }
}

public void paint (Graphics g) {
  int cx = getWidth () / 2;
  int cy = getHeight () / 2;
  if (splashImage != null)
    g.drawImage (splashImage, cx, cy, Graphics.HCENTER|Graphics.VCENTER);
  else {
    g.setColor (255);
    g.setFont (Font.getFont (
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString (owner.strings.getString (owner.strings.companyName), 
      cx, cy, Graphics.TOP|Graphics.HCENTER);
  }
  // With the BOTTOM anchor, the text ends 3 pixels above the edge: on a 208-pixel-high screen it
  // ends at y 205.
  int y = getHeight () - 3;
  g.setColor (0);
  g.setFont (Font.getFont (
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  g.drawString (owner.strings.getString (owner.strings.copyright), 
    cx, y, Graphics.BOTTOM|Graphics.HCENTER);
}

} // end of class SplashCanvas
