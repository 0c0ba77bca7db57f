// Sets up MicroEmulator headless (240x320 full-screen device, in-memory record stores) for tests.
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One emulator and one running game serve every test in the JVM; all state here is static, so a
 * test sees what the last one left unless it calls newGame.
 */
public final class Emulator {
    private static Common common;
    private static javax.microedition.lcdui.Image screen;

    public static synchronized void setUp() {
        // Runs once; later calls keep the emulator already registered with MIDletBridge.
        if (common != null) return;
        try {
            // Headless holds its Common in the private field "emulator"; reading it through
            // reflection reuses that instance instead of building one here.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common c = (Common) f.get(new Headless());
            // The device size must match the 240x320 image startGame paints into; "memory" keeps
            // record stores in memory, so a save made by one test is seen by the next until
            // clearRecords.
            c.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Registered before MainMidlet starts, so its display and record store calls reach
            // this emulator.
            MIDletBridge.setMicroEmulator(c);
            common = c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state MainMidlet.startApp left the game in. */
    public static int firstState;

    /** Starts MainMidlet once through startApp, then stops its loop so tests step the game with GameUtil.tick(). */
    public static synchronized void startGame() throws InterruptedException {
        setUp();
        // canvas is set only by the first startApp, so the MIDlet starts once per JVM.
        if (GameUtil.canvas == null) {
            new MainMidlet().startApp();
            firstState = GameUtil.uiState;
            screen = javax.microedition.lcdui.Image.createImage(240, 320);
            // Setting destroyed ends the game loop; the pause lets that thread see the flag before
            // tests call tick themselves, so the two never step the game at once.
            MainMidlet.destroyed = true;
            Thread.sleep(200);
        }
    }

    /** Starts a new game from a clean state, as Quit to title then New game does, and steps once. */
    public static void newGame() throws InterruptedException {
        startGame();
        GameWorld.resetState();
        GameUtil.newGame();
        ticks(1);
    }

    /** Steps the game n times, painting after each step as the loop does. */
    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameUtil.tick();
            GameUtil.render(screen.getGraphics());
        }
    }

    /** Presses and releases a key (-1..-4 arrows, -5 fire, -6/-7 soft keys), then steps the game four times. */
    public static void press(int keyCode) {
        // Press and release both arrive before any tick, so the game sees one short press; the
        // four ticks let it react.
        GameUtil.canvas.keyPressed(keyCode);
        GameUtil.canvas.keyReleased(keyCode);
        ticks(4);
    }

    /**
     * A fresh manager holds no stores, so the title finds no save.
     */
    public static void clearRecords() { common.setRecordStoreManager(new MemoryRecordStoreManager()); }
}
