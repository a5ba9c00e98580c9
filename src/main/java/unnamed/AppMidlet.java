/*
 * Entry point: each startApp call builds a new AppCanvas and makes it current; pause and destroy
 * do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new AppCanvas(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
