/*
 * Builds a progress screen for a network connection: a title, a message naming the target followed
 * by a wait notice, a gauge, a scrolling ticker and a Cancel command. The form listens to its own
 * commands and only records a cancel in a flag that other code reads through isDismissed.
 */
package Velleza;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

//**************************************************************************//
//
// CONNECTION PROGRESS DIALOG
//
//**************************************************************************//
public class ConnectingForm extends Form implements CommandListener {
    /**
     * Shared by every instance and built once, when the class is first loaded, so all progress
     * forms use the language taken from the device locale property at that moment.
     */
    private static Localizer texts = new Localizer();

    private StringItem messageItem;
    private Ticker ticker;
    private Gauge progressGauge;
    private boolean dismissed = false;

    /**
     * Only cancelCommand sets dismissed. It is built here with its label from texts and added to
     * the form in the constructor.
     */
    private Command cancelCommand =
        new Command(texts.getString(texts.cancelLabel),
                    Command.CANCEL,
                    1);

    public ConnectingForm(String message) {
        super(texts.getString(texts.appTitle));

        messageItem =
            new StringItem(texts.getString(texts.connectingLabel) + ":",
                           message + "\n"
                           + texts.getString(texts.pleaseWaitText));

        ticker = new Ticker(texts.getString(texts.communicationText));

        // No label, not interactive, range 0 to 100 starting at 0; nothing in this class moves it.
        progressGauge = new Gauge(null, false, 100, 0);

        append(messageItem);
        append(progressGauge);
        setTicker(ticker);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        // Commands other than cancel are ignored, and nothing here changes the display or stops
        // any work; the flag only reports the request.
        if (c == cancelCommand)
            dismissed = true;
    }

    public boolean isDismissed() {
        return dismissed;
    }
}
