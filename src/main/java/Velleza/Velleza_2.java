package Velleza;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Velleza_2 extends MIDlet implements CommandListener {

private Display display = null;
private SplashCanvas splashCanvas = null;

public Localizer strings = null;
public SiteDataManager store = null;
public Thread worker = null;

private Image favouritesImage = null;
private Image sitesImage = null;
private Image linksImage = null;

private ImageForm siteLoader = null;

private List siteList = null;
private Ticker ticker = null;
private int selectedIndex;

private Command cmdExit;
private Command cmdAbout;
private Command cmdBack;
private Command cmdGroups;
private Command cmdUpdate;
private Command cmdDownload;
private Command cmdVisit;
private Command cmdAddFavourite;
private Command cmdRemoveFavourite;

private boolean listVisible = true;

// Screen size sent to the proxy
private int screenWidth;
private int screenHeight;


// Private API ---------------------------------------------------------------

private static class BlankCanvas extends Canvas {
  private final Velleza_2 owner;

  public BlankCanvas (final Velleza_2 owner) {
    this.owner = owner;
  }

  public void paint (Graphics g) {}
}

/** Constructor.
  */
public Velleza_2 () {
  Canvas c = new BlankCanvas (this);
  screenWidth = c.getWidth ();
  screenHeight = c.getHeight ();

  store = new SiteDataManager (this);

  String locale = store.readSetting ("APP-LANG");
  // An empty APP-LANG setting means no language was chosen yet, so the default locale is used; the
  // resolved locale is then written back so later starts reuse it.
  if (locale.compareTo ("") == 0) strings = new Localizer ();
  else strings = new Localizer (locale);
  store.writeSetting ("APP-LANG", strings.getLocale ());
}

/** This method is called when the application is started.
  * The method shows a splash screen.
  * If there is no installation serial number a network update is initiated.
  * At the end the data for the favourite sites is displayed.
  */
public void startApp () {
  // startApp is also called when the application resumes from the paused state; the non-null
  // display marks that setup already ran, so resuming keeps the current screen.
  if (display != null) return;

  display = Display.getDisplay (this);
  splashCanvas = new SplashCanvas (this);
  show (splashCanvas);

  long now = System.currentTimeMillis ();

  // A missing or non-numeric count leaves uses at 0, so the first start stores "1"; the stored
  // value is later sent with every update request.
  int uses = 0;
  try {
    uses = Integer.parseInt (store.readSetting ("APP-USE-COUNT"));
  } catch (Exception e) {}
  store.writeSetting ("APP-USE-COUNT", String.valueOf (uses + 1));

  cmdExit = new Command (strings.getString (strings.exitLabel), Command.EXIT, 1);
  cmdAbout = new Command (strings.getString (strings.aboutLabel), Command.SCREEN, 5);
  cmdBack = new Command (strings.getString (strings.backLabel), Command.BACK, 1);
  cmdUpdate = new Command (strings.getString (strings.updateLabel), Command.SCREEN, 4);
  cmdGroups = new Command (strings.getString (strings.groupsLabel), Command.OK, 3);
  cmdDownload = new Command (strings.getString (strings.viewLabel), Command.OK, 1);
  cmdVisit = new Command (strings.getString (strings.selectLabel), Command.OK, 1);
  cmdAddFavourite = new Command (strings.getString (strings.addFavouriteLabel), Command.SCREEN, 2);
  cmdRemoveFavourite = new Command (strings.getString (strings.removeFavouriteLabel), Command.SCREEN, 2);

  try {
    sitesImage = Image.createImage ("/Velleza/images/sites.png");
  } catch (Exception e) { sitesImage = null; }
  try {
    linksImage = Image.createImage ("/Velleza/images/links.png");
  } catch (Exception e) { linksImage = null; }
  try {
    favouritesImage = Image.createImage ("/Velleza/images/favourites.png");
  } catch (Exception e) { favouritesImage = null; }

  // siteList must be null here so that showLinks builds a new list instead of reusing one.
  siteList = null;
  ticker = new Ticker (strings.getString (strings.appTitle));
  showLinks ();

  // The splash screen should be visible for at least two seconds
  while (System.currentTimeMillis () - now < 2000) {
    try { Thread.sleep (50); } catch (Exception e) {};
  }
  Form f = new Form (strings.getString (strings.appTitle));
  f.append (new StringItem (
    strings.getString (strings.warningLabel),
    strings.getString (strings.vehicleWarningText)
  ));
  show (f);
  // The warning screen should be visible for at least six seconds
  while (System.currentTimeMillis () - now < 8000) {
    try { Thread.sleep (50); } catch (Exception e) {};
  }

  show (splashCanvas);

  Alert al = null;
  // An empty APP-SN means no update has ever succeeded, so the first start waits until the alert
  // and then the splash are shown before starting a network update.
  if (store.readSetting ("APP-SN").compareTo ("") == 0) {
    al = new Alert (null, strings.getString (strings.needsNetworkText), null, AlertType.INFO);
    al.setTimeout (Alert.FOREVER);
    showAlert (al, splashCanvas);
    while (! al.isShown ()) {
      try { Thread.sleep (50); } catch (Exception e) {};
    }
    while (! splashCanvas.isShown ()) {
      try { Thread.sleep (50); } catch (Exception e) {};
    }
    startUpdate ();
  }
  // With no serial number the update runs in its own thread, so this list may appear before the
  // update finishes; runUpdate shows the list again when it is done.
  show (siteList);
  splashCanvas = null;
}

/** This method is called when the application is paused.
  */
public void pauseApp () {}

/** This method is called when the application is destroyed.
  * @param unconditional Set to true if the application must be destroyed
  *                      even if this method throws a MIDletStateChangeException
  */
public void destroyApp (boolean unconditional) {
  notifyDestroyed ();
}


/** This method build a string containing all known device information
  * concatenating the known values with comma separators.
  * The property names are taken from the INFO-CONTENT setting.
  * @return A comma separated list of values
  */
public String buildDeviceInfo () {
  // Parses a comma-separated list of system property names; each value is followed by a comma
  // except the last. For "a,b" the result is value(a) + "," + value(b).
  String infos = store.readSetting ("INFO-CONTENT");
  StringBuffer sb = new StringBuffer ();
  int p = 0;
  int n;
  // The loop stops when the comma is at index 0 or missing, so a setting that starts with a comma
  // is read as one single name.
  while ((n = infos.indexOf (',', p)) > 0) {
    sb.append (System.getProperty (infos.substring (p, n)) + ",");
    p = n + 1;
  }
  if ((infos != null) && (infos.compareTo ("") != 0)) {
    sb.append (System.getProperty (infos.substring (p, infos.length ())));
  }
  return (sb.toString ());
}

/** This method is called when a menu item is selected.
  */
public void commandAction (Command c, Displayable s) {
  if (c == cmdExit) {
    destroyApp (false);
    notifyDestroyed ();
  } else if (c == cmdUpdate) {
    startUpdate ();
  } else if (c == cmdAbout) {
    showAbout ();
  } else if (c == cmdBack) {
    goBack ();
  } else if (c == cmdDownload) {
    startDownload ();
  } else if (c == cmdVisit) {
    confirmVisit ();
  } else if (c == cmdGroups) {
    startReload ();
  } else if (c == cmdAddFavourite) {
    addFavourite ();
  } else if (c == cmdRemoveFavourite) {
    removeFavourite ();
  } else if (c == List.SELECT_COMMAND) {
    // With no group open the list shows groups, so a selection opens a group; otherwise it shows
    // sites, so a selection downloads that site.
    if (store.getCurrentSiteId () == null) confirmVisit ();
    else startDownload ();
  }
}

/** Start the update in a worker thread.
  */
private void startUpdate () {
  // Each start replaces the previous worker reference; an older thread that is still running is
  // not stopped.
  worker = new Thread () { public void run() { runUpdate (); }};
  worker.start ();
}

/** Start the site download in a worker thread.
  */
private void startDownload () {
  worker = new Thread () { public void run() { runDownload (); }};
  worker.start ();
}

/** Confirm the selected group and open it in a worker thread.
  */
private void confirmVisit () {
  Alert al = null;
  // An empty list is shown behind the confirmation alert, so the group list is hidden while
  // openSite rebuilds it in the worker thread.
  List saveList = new List (strings.getString (strings.appTitle), Choice.IMPLICIT);
  show (saveList);
  al = new Alert (null,
    strings.getString (strings.selectedGroupLabel) + "\n" +
    siteList.getString (siteList.getSelectedIndex ()),
    null,
    AlertType.CONFIRMATION);
  al.setTimeout (10000);
  showAlert (al, saveList);

  worker = new Thread () { public void run() { openSite (); }};
  worker.start ();
}

/** Return to the group list in a worker thread.
  */
private void startReload () {
  worker = new Thread () { public void run() { clearAndReload (); }};
  worker.start ();
}

/** Display the about screen containing the configuration information
  * from the descriptor file.
  */
private void showAbout () {
  listVisible = false;
  Form f = new Form (strings.getString (strings.appTitle));
  f.append (new StringItem (
    strings.getString (strings.aboutAppLabel), "" +
    getAppProperty ("MIDlet-Name") + " " + getAppProperty ("MIDlet-Version") + "\n" +
    "Copyright (c) 2004-" + String.valueOf (Calendar.getInstance ().get (Calendar.YEAR)) + "\n" +
    getAppProperty ("MIDlet-Vendor") + "\n" +
    getAppProperty ("MIDlet-Info-URL") + "\n" +
    getAppProperty ("MIDlet-Description") + "\n\n" +
    "SN:\n" +
    store.readSetting ("APP-SN")
  ));
  f.addCommand (cmdBack);
  f.setCommandListener (this);
  show (f);
}

/** Handle the back command.
  */
private void goBack () {
  // On the site or group list, Back returns to the group list; on the about form it only shows the
  // existing list again.
  if (listVisible) startReload (); else {
    listVisible = true;
    show (siteList);
  }
}

/** Run the update operation in its own thread.
  */
final void runUpdate () {
  HttpRequest updater = new HttpRequest (this);
  updater.setUrl (strings.getString (strings.updateServerText));
  Hashtable params = new Hashtable ();
  params.put (store.readSetting ("UPDATE-PARAM-SN"), store.readSetting ("APP-SN"));
  params.put (store.readSetting ("UPDATE-PARAM-VER"), getAppProperty ("MIDlet-Version"));
  params.put (store.readSetting ("UPDATE-PARAM-INFO"), buildDeviceInfo ());
  params.put (store.readSetting ("UPDATE-PARAM-INST"), store.readSetting ("APP-INSTALL-DATE"));
  params.put (store.readSetting ("UPDATE-PARAM-UCNT"), store.readSetting ("APP-USE-COUNT"));
  updater.send (store.readSetting ("UPDATE-URL"), params);
  updater.setAuthorization (store.readSetting ("HTTP-AUTHORIZE"));
  updater.start ();

  // Polls every 500 ms until the HTTP thread ends; this runs on the worker thread, so the UI stays
  // responsive.
  while (updater.isAlive ()) {
    try { Thread.sleep (500); } catch (Exception e) {};
  }

  // 0: response received, 1: failed, 2: back to the list
  int resultCode = updater.getStatus ();

  if (resultCode == 2) {
    show (siteList);
  } else if (resultCode == 1) {
    Alert al = new Alert (strings.getString (strings.appTitle),
      strings.getString (strings.communicationErrorText) +
        "\n(" + updater.getErrorMessage () + ")",
      null, AlertType.ERROR);
    al.setTimeout (Alert.FOREVER);
    showAlert (al, siteList);
  } else if (resultCode == 0) {
    byte [] response = updater.getResponse ();
    // An empty body means the server has nothing new; this is reported as "no update", not as an
    // error.
    if (response.length != 0) {
      boolean success = store.processResponse (response);
      if (success) {
        // After processing, no group is open, so the group list is rebuilt from the updated data.
        store.clearCurrentSite ();
        showGroups ();
        show (siteList);
        Alert al = null;
        String message = store.readSetting ("MESSAGE");
        if (message.compareTo ("") != 0) {
          al = new Alert (null, message, null, AlertType.INFO);
          al.setTimeout (Alert.FOREVER);
          // A server message is shown once and then cleared, so it does not appear again after the
          // next update.
          store.writeSetting ("MESSAGE", "");
        } else {
          al = new Alert (strings.getString (strings.updatingDataText), strings.getString (strings.updateCompletedText), null, AlertType.CONFIRMATION);
          al.setTimeout (2000);
        }
        showAlert (al, siteList);
      } else {
        Alert al = new Alert (strings.getString (strings.updatingDataText), strings.getString (strings.updateErrorText), null, AlertType.ERROR);
        al.setTimeout (Alert.FOREVER);
        showAlert (al, siteList);
      }
    } else {
      Alert al = new Alert (strings.getString (strings.updatingDataText), strings.getString (strings.noUpdateText), null, AlertType.INFO);
      al.setTimeout (2000);
      showAlert (al, siteList);
    }
  }
}

/** Run the site operation in its own thread.
  * The proxy is used when the site's flag is "1".
  */
final void runDownload () {
  HttpRequest request = new HttpRequest (this);
  String url;
  String info;
  String proxyFlag;
  selectedIndex = siteList.getSelectedIndex ();
  // "*" is the favourites group; favourite entries carry their own URL, info and proxy flag,
  // looked up by link name.
  if (store.getCurrentSiteId ().compareTo ("*") == 0) {
    String [] buf = store.getFavouriteInfo (store.getLinkName (selectedIndex));
    if (buf == null) return;
    // The first field holding "EXPIRED" replaces the URL and marks an expired subscription.
    if (buf [0].compareTo ("EXPIRED") == 0) {
      Alert al = new Alert (null, strings.getString (strings.subscriptionExpiredText), null, AlertType.INFO);
      al.setTimeout (Alert.FOREVER);
      showAlert (al, siteList);
      return;
    }
    url = buf [0];
    info = buf [1];
    proxyFlag = buf [2];
  } else {
    url = store.getLinkUrl (selectedIndex);
    info = store.getCurrentInfo ();
    proxyFlag = store.getCurrentProxyFlag ();
  }
  // The info value names the target on the connecting screen; the request itself goes to url
  // through the send call below.
  request.setUrl (info);
  Hashtable params = new Hashtable ();
  // A proxy flag of "1" sends the request through the proxy, which also receives the target URL,
  // the screen size and the device data.
  if (proxyFlag.compareTo ("1") == 0) {
    params.put (store.readSetting ("PROXY-PARAM-URL"), url);
    params.put (store.readSetting ("PROXY-PARAM-X"), String.valueOf (screenWidth));
    params.put (store.readSetting ("PROXY-PARAM-Y"), String.valueOf (screenHeight));
    params.put (store.readSetting ("PROXY-PARAM-SN"), store.readSetting ("APP-SN"));
    params.put (store.readSetting ("PROXY-PARAM-VER"), getAppProperty ("MIDlet-Version"));
    params.put (store.readSetting ("PROXY-PARAM-INFO"), buildDeviceInfo ());
    request.send (store.readSetting ("PROXY-URL"), params);
  } else {
    request.send (url, params);
  }
  request.setAuthorization (store.readSetting ("HTTP-AUTHORIZE"));
  request.start ();

  while (request.isAlive ()) {
    try { Thread.sleep (500); } catch (Exception e) {};
  }

  // 0: response received, 1: failed, 2: back to the list
  int resultCode = request.getStatus ();

  if (resultCode == 2) {
    show (siteList);
  } else if (resultCode == 1) {
    Alert al = new Alert (strings.getString (strings.appTitle),
      strings.getString (strings.communicationErrorText) +
        "\n(" + request.getErrorMessage () + ")",
      null, AlertType.ERROR);
    al.setTimeout (Alert.FOREVER);
    showAlert (al, siteList);
  } else if (resultCode == 0) {
    handleResponse (request.getResponse ());
  }
}

/** Open the selected group and show its sites.
  */
final void openSite () {
  selectedIndex = siteList.getSelectedIndex ();
  String [] sites = store.getSiteIds ();
  // selectSite returning false means the group is empty for favourites, or the subscription has
  // expired for any other group.
  if (store.selectSite (sites [selectedIndex])) {
    showLinks ();
    show (siteList);
  } else {
    show (siteList);
    Alert al = null;
    if (sites [selectedIndex].compareTo ("*") == 0) {
      al = new Alert (null, strings.getString (strings.emptyContentText), null, AlertType.INFO);
      al.setTimeout (Alert.FOREVER);
    } else {
      al = new Alert (null, strings.getString (strings.subscriptionExpiredText), null, AlertType.INFO);
      al.setTimeout (Alert.FOREVER);
    }
    showAlert (al, siteList);
  }
}

/** Clear the current group and show the group list.
  */
final void clearAndReload () {
  store.clearCurrentSite ();
  showGroups ();
  show (siteList);
}

/** Add the selected site to the favourites.
  */
private void addFavourite () {
  selectedIndex = siteList.getSelectedIndex ();
  Alert al = null;
  if (store.addFavourite (store.getLinkName (selectedIndex))) {
    al = new Alert (null, strings.getString (strings.addedToFavouritesText), null, AlertType.CONFIRMATION);
    al.setTimeout (2000);
  } else {
    al = new Alert (null, strings.getString (strings.alreadyInFavouritesText), null, AlertType.CONFIRMATION);
    al.setTimeout (2000);
  }
  showAlert (al, siteList);
}

/** Remove the selected site from the favourites.
  */
private void removeFavourite () {
  selectedIndex = siteList.getSelectedIndex ();
  store.removeFavourite (store.getLinkName (selectedIndex));
  // The item is also removed from the visible list and the favourites are loaded again, so indexes
  // stay aligned with the stored links; once the last favourite is gone the group list is shown.
  siteList.delete (selectedIndex);
  store.clearCurrentSite ();
  store.selectSite (SiteDataManager.ANY_SITE_KEY);
  Alert al = new Alert (null, strings.getString (strings.removedFromFavouritesText), null, AlertType.CONFIRMATION);
  al.setTimeout (2000);
  showAlert (al, siteList);
  if (siteList.size () == 0) clearAndReload ();
}

/** Process the response.
  * If the response can not be shown, the site list is displayed again.
  * @param response A byte array with the site information.
  */
private void handleResponse (byte [] response) {
  if (response != null) {
    siteLoader = new ImageForm (this);
    // showImage gets the list so it can return there; if the content cannot be shown, the list is
    // shown at once.
    if (siteLoader.showImage(response,
          store.getLinkName (selectedIndex), siteList)
    ) {
      show (siteLoader);
    } else {
      show (siteList);
      siteLoader = null;
    }
  } else show (siteList);
}

/** Create a new, empty site list.
  */
private void createSiteList () {
  siteList = new List (strings.getString (strings.appTitle), Choice.IMPLICIT);
  siteList.setCommandListener (this);
}

/** Show the list of links of the current group.
  */
private void showLinks () {
  String siteId = store.getCurrentSiteId ();
  if (siteId != null) {
    // An existing list with items is replaced rather than cleared, so no stale items or commands
    // remain.
    if (siteList == null) createSiteList ();
    else if (siteList.size () != 0) createSiteList ();

    // The favourites group is shown by its localized label, and that label also selects the Remove
    // command instead of Add.
    if (siteId.compareTo ("*") == 0) siteId = strings.getString (strings.favouritesLabel);
    ticker.setString (siteId);
    siteList.setTicker (ticker);
    siteList.addCommand (cmdBack);
    siteList.addCommand (cmdAbout);
    siteList.addCommand (cmdDownload);
    if (siteId.compareTo (strings.getString (strings.favouritesLabel)) == 0) {
      siteList.addCommand (cmdRemoveFavourite);
    } else siteList.addCommand (cmdAddFavourite);
    // The Groups command is offered only when there is more than one group to return to.
    if (store.getSiteIds ().length > 1) {
      siteList.addCommand (cmdGroups);
    }

    String [] items = store.getLinkNames ();

    for (int i = 0; i < items.length; i ++) {
      siteList.append (items [i], linksImage);
      if (i == 0) {
        // The first item is selected explicitly so a Select on a new list always has a valid
        // index.
        siteList.setSelectedIndex (0, true);
      }
    }
  } else showGroups ();
}

/** Show the list of site groups.
  */
private void showGroups () {
  // A new list each time, so none of the commands of a list of links stays on the group list.
  createSiteList ();

  ticker.setString (strings.getString (strings.groupsListText));
  siteList.setTicker (ticker);
  siteList.addCommand (cmdExit);
  siteList.addCommand (cmdAbout);
  siteList.addCommand (cmdVisit);
  siteList.addCommand (cmdUpdate);

  String [] items = store.getSiteIds ();

  // The "*" id is listed under the localized favourites label; every other id is listed as it is.
  for (int i = 0; i < items.length; i ++) {
    if (items [i].compareTo ("*") == 0)
      siteList.append (strings.getString (strings.favouritesLabel), favouritesImage);
    else
      siteList.append (items [i], sitesImage);
  
    if (i == 0) {
      siteList.setSelectedIndex (0, true);
    }
  }
}

// Public API ----------------------------------------------------------------

/** Simplify the set current displayable sequence.
  * @param d The new current displayable
  */
public void show (Displayable d) {
  display.setCurrent (d);
}

/** Simplify the set current alert displayable sequence.
  * The alert is set after the displayables already passed to show, so they do not cover it.
  * @param a Alert to display
  * @param d The new current displayable to present after the alert
  */
public void showAlert (final Alert a, final Displayable d) {
  display.callSerially (new Runnable () { public void run () { display.setCurrent (a, d); }});
}

/** Current displayable.
  * @return The current displayable.
  */
public Displayable currentDisplayable () {
  return (display.getCurrent ());
}

} // end of class Velleza_2
