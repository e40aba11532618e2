package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameContext;

/**
 * The MIDlet the phone starts: it creates the one GameContext and shows it.
 */
public class Midlet extends MIDlet {
    public static MIDlet app;
    private GameContext context;

    public Midlet() {
        // Kept statically so getProperty and the exit path can reach the running MIDlet.
        app = this;
    }

    /**
     * Application property from the JAD, or null when it is not set.
     */
    public static String getProperty(String key) {
        return app == null ? null : app.getAppProperty(key);
    }

    protected void startApp() {
        // startApp runs again after a pause; the context is built and its thread started only the
        // first time, but it is shown each time.
        if (context == null) {
            context = new GameContext();
            context.start();
        }
        Display.getDisplay(this).setCurrent(context);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (context != null) {
            context.stop();
        }
    }
}
