import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the single instance is kept statically so other classes can reach the
 * Display through it.
 */
public final class MainMidlet extends MIDlet 
{

    /**
     * Necessary Instance of the Midlet
     */
    public static MainMidlet instance = null;
    /**
     * set once the MIDlet has been destroyed
     */
    public static boolean destroyed = false;
    private static boolean started = false;
    /**
     * version of this game
     */
    public static String appVersion;
    /**
     * value of the SiteURL property
     */
    public static String siteUrl = null;

    public MainMidlet() {
        // Published before anything else so code reached later through instance sees this object.
        instance = this;
        // Failures reading the descriptor are swallowed, leaving siteUrl null and appVersion
        // unset.
        try {
            siteUrl = getAppProperty("SiteURL");
            appVersion = getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
        }
    }

    /**
     * Called on game start.
     *
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public final void startApp() {
        // startApp runs again on every resume; the initial state changes must run only on the
        // first call.
        if (!started) {
            GameUtil.changeState(-1);
            GameUtil.changeState(-3);

            started = true;
        } else {
            // On resume the canvas is told it is shown again instead of re-entering the start
            // states.
            GameUtil.canvas.showNotify();
        }
        Display.getDisplay(this).setCurrent(GameUtil.canvas);
    }

    /**
     * Called on game pause.
     *
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public final void pauseApp() {
        notifyPaused();
    }

    /**
     * Called if game is exited
     *
     * @param unconditional
     *            boolean
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public final void destroyApp(boolean unconditional) {
        // Sound is released before the destroyed flag is set and the platform is notified.
        SoundPlayer.release();
        destroyed = true;
        notifyDestroyed();
    }

}
