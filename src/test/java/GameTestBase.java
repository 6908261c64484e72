import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts GMIDlet once in MicroEmulator headless, with the test's own classes, and gives the
 * tests raw keys, waits and a look at the program's fields.
 */
public abstract class GameTestBase {
    // raw key codes as MicroEmulator sends them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GMIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        // The MIDlet is static, so the emulator starts once per JVM and all test classes share it.
        if (midlet == null) {
            // The 176 x 204 device matches the frame size that LevelTest paints.
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                    "src/main/jad/game.jad", "--resizableDevice", "176", "204", "GMIDlet" });
            midlet = (GMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet();
            await("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            await("the main menu", () -> screen() == canvas.mainMenu && (Integer) get(canvas, "state") == 2);
        }
    }

    /** Starts a new canvas on the running MIDlet, as startApp does, after stopping any level. */
    static void restartCanvas(boolean emptyStore) throws Exception {
        LevelScreen level = (LevelScreen) get(canvas, "levelScreen");
        if (level != null) {
            // The thread is read before stop so it can be joined; otherwise the old level could
            // still be running when the new canvas starts.
            Thread thread = (Thread) get(level, "thread");
            level.stop();
            if (thread != null) {
                thread.join(15000);
            }
        }
        if (emptyStore) {
            // The store "s" may not exist; a failed delete is fine here.
            try {
                RecordStore.deleteRecordStore("s");
            } catch (Exception e) {
            }
        }
        canvas = new GameCanvas(midlet);
        canvas.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.run();
    }

    static void key(int code) {
        // Press and release at once, like a tap.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void hold(int code, long ms) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Waits up to 15 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited fields such as posX are found.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Unlike get, this looks only at the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static FormPanel screen() throws Exception {
        return (FormPanel) get(canvas, "currentScreen");
    }

    /** The text each row of a panel shows. */
    static String texts(FormPanel panel) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < panel.items.size(); i++) {
            Object data = ((FormItem) panel.items.elementAt(i)).data;
            // An Object[] shows element 0, so a choice shows its first option, not the one
            // selected.
            b.append(data instanceof Object[] ? ((Object[]) data)[0] : data).append('|');
        }
        return b.toString();
    }

    static LevelScreen level() throws Exception {
        return (LevelScreen) get(canvas, "levelScreen");
    }

    static Sprite2 player() throws Exception {
        return (Sprite2) get(level(), "player");
    }

    /** Waits until a level has ended and its results (or the score table) are shown. */
    static void awaitResults() throws Exception {
        // State 2, but past the panel whose text starts with strings[10].
        await("the results", () -> intOf(canvas, "state") == 2 && !texts(screen()).startsWith(GameCanvas.strings[10]));
    }

    /** A new canvas with an empty store, then Play. */
    static void startLevel() throws Exception {
        restartCanvas(true);
        play();
    }

    /** The colour of a pixel the host shows on its screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped to leave plain RGB.
        return rgb[0] & 0xffffff;
    }

    static void moveTo(Sprite s, int x, int y) {
        // The position is set directly, with no collision check.
        s.posX = x;
        s.posY = y;
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /** Play from the main menu, then waits until the level runs and the player has landed. */
    static void play() throws Exception {
        // Steps up to the first row, Play.
        while (screen().selected > 0) {
            key(UP);
        }
        key(FIRE);
        await("the level", () -> (Integer) get(canvas, "state") == 1 && !(Boolean) get(level(), "loading"));
        // The level marks jumpState with Integer.MIN_VALUE once the player is on the ground.
        await("the landing", () -> intOf(level(), "jumpState") == Integer.MIN_VALUE);
    }
}
