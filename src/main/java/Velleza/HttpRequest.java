package Velleza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Thread sending one HTTP GET request while the connecting screen is shown.
  */
public class HttpRequest extends Thread {

private Velleza_2 midlet = null;
private String text = "";
private String target = null;
private String authorization = "";

// 0: response received, 1: failed, 2: cancelled, -1: still waiting
private volatile int status = -1;
private String errorMessage = "";
private byte [] response = null;

/** Constructor.
  * @param midlet The midlet showing the connecting screen
  */
public HttpRequest (Velleza_2 midlet) {
  this.midlet = midlet;
}

/** Set the text shown on the connecting screen.
  */
public void setUrl (String text) {
  this.text = text;
}

/** Set the request target and its GET parameters.
  */
public void send (String url, Hashtable params) {
  StringBuffer sb = new StringBuffer (url);
  char separator = '?';
  for (Enumeration e = params.keys (); e.hasMoreElements ();) {
    String key = (String) e.nextElement ();
    sb.append (separator).append (encode (key)).append ('=').append (encode ((String) params.get (key)));
    separator = '&';
  }
  target = sb.toString ();
}

/** Set the Basic authorization value, sent as it is.
  */
public void setAuthorization (String value) {
  authorization = value;
}

/** Show the connecting screen and wait for the request, which runs in its own thread so that a
  * Cancel ends the wait at once; an answer that comes after a Cancel is dropped.
  */
public void run () {
  final ConnectingForm form = new ConnectingForm (text);
  midlet.show (form);
  // The connection runs in a thread of its own so that a Cancel can end the wait below even while
  // open or read blocks.
  new Thread () {
    public void run () { connect (form); }
  }.start ();
  while (status < 0 && ! form.isDismissed ()) {
    try { Thread.sleep (100); } catch (InterruptedException e) {}
  }
  // This lock and the one in connect let only the first writer set the status, so a Cancel and a
  // late result cannot overwrite each other.
  synchronized (this) { if (status < 0) status = 2; }
}

/** Send the request; a Cancel is also seen between reads.
  */
private void connect (ConnectingForm form) {
  HttpConnection c = null;
  InputStream in = null;
  int result;
  try {
    c = (HttpConnection) Connector.open (target);
    c.setRequestMethod (HttpConnection.GET);
    // An empty value still sends the header, as "Basic " with nothing after it.
    c.setRequestProperty ("Authorization", "Basic " + authorization);
    int code = c.getResponseCode ();
    // Any code other than 200 is a failure whose message carries the code, e.g.
    // "java.io.IOException: HTTP 404".
    if (code != HttpConnection.HTTP_OK) throw new IOException ("HTTP " + code);
    in = c.openInputStream ();
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    byte [] buf = new byte [1024];
    int n;
    while (! form.isDismissed () && (n = in.read (buf)) != -1) out.write (buf, 0, n);
    response = out.toByteArray ();
    result = 0;
  } catch (Exception e) {
    errorMessage = e.toString ();
    result = 1;
  }
  // A Cancel wins over both success and failure, even when the bytes all arrived.
  if (form.isDismissed ()) result = 2;
  // After a Cancel the status stays 2, whatever came back.
  synchronized (this) { if (status < 0) status = result; }
  // Streams are closed only after the status is set, so the waiting thread is not held up by a
  // slow close.
  try {
    if (in != null) in.close ();
    if (c != null) c.close ();
  } catch (IOException e) {}
}

/** Percent-encode a query string part as UTF-8.
  */
private static String encode (String s) {
  StringBuffer sb = new StringBuffer ();
  byte [] b;
  try {
    // If UTF-8 is not supported, the platform's default encoding is used instead.
    b = s.getBytes ("UTF-8");
  } catch (Exception e) { b = s.getBytes (); }
  for (int i = 0; i < b.length; i ++) {
    // Masking makes the byte unsigned: the byte -61 becomes 195.
    int c = b [i] & 0xff;
    // Letters, digits and -_.~ stay as they are. Every other byte, space included, becomes %XX.
    // OR-ing 0x100 keeps a leading zero: 10 gives "10a", then "0A". "é" gives "%C3%A9".
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf (c) >= 0)
      sb.append ((char) c);
    else sb.append ('%').append (Integer.toHexString (0x100 | c).substring (1).toUpperCase ());
  }
  return (sb.toString ());
}

/** @return 0 response received, 1 failed, 2 cancelled
  */
public int getStatus () {
  return status;
}

public String getErrorMessage () {
  return errorMessage;
}

public byte [] getResponse () {
  return response;
}

} // end of class HttpRequest
