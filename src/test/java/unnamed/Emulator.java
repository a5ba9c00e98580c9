package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless inside the test JVM, once, with the MIDlet, and hands out its
 * canvas showing the welcome form.
 */
final class Emulator {
    private static AppCanvas canvas;

    static synchronized AppCanvas canvas() throws InterruptedException {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // --usesystemclassloader loads the MIDlet with the test's classes, so the cast
                    // to AppCanvas works; --rms memory keeps record stores in memory, so no locale
                    // or store names saved by an earlier run are read.
                    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "unnamed.AppMidlet" });
                }
            });
            // A daemon thread, so the emulator does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            // Display.getDisplay would make a second Display while the MIDlet makes its own, so the
            // MIDlet's display is read without it.
            for (int wait = 0; wait < 600 && canvas == null; wait++) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                DisplayAccess display = null;
                if (midlet instanceof AppMidlet) {
                    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
                }
                if (display != null && display.getCurrent() instanceof AppCanvas) {
                    canvas = (AppCanvas) display.getCurrent();
                } else {
                    // 600 sleeps of 100 ms give the 60 s limit.
                    Thread.sleep(100);
                }
            }
            if (canvas == null) {
                throw new IllegalStateException("the MIDlet did not show its canvas within 60 s");
            }
        }
        // The canvas is shared by all tests, so each call drops the overlays and reopens form 43.
        canvas.menu = null;
        canvas.dialog = null;
        canvas.picker = null;
        canvas.showForm(43);
        return canvas;
    }
}
