import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Runs HanMid in MicroEmulator, headless with its records in memory, and reaches the running game
 * through the MIDlet's class loader: the game's classes and their static state live there.
 */
final class Game {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FRAME = 50;

    private static Common common;

    private Game() {
    }

    /**
     * A fresh start of the game at its title. Saved games survive only with keepRecords, as when
     * the player quits and starts the game again on the same phone.
     */
    static void start(boolean keepRecords) throws Exception {
        if (common == null) {
            Headless.main(new String[] { "--rms", "memory", "HanMid" });
            common = (Common) MIDletBridge.getMicroEmulator();
        } else {
            MIDlet old = MIDletBridge.getCurrentMIDlet();
            if (old != null && old.getClass().getName().equals("HanMid") && field(old, "canvas") != null) {
                call(old, "destroyApp", Boolean.TRUE);
            }
            if (!keepRecords) {
                common.getRecordStoreManager().deleteStores();
            }
            common.initMIDlet(true);
        }
        waitFor("the title", () -> screen() == 1);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** A static field as "Class.field", or a field of an object. */
    static Object get(String path) throws Exception {
        int dot = path.indexOf('.');
        return fieldOf(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.indexOf('.');
        fieldOf(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        return fieldOf(target.getClass(), name).get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        fieldOf(target.getClass(), name).set(target, value);
    }

    private static Field fieldOf(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method by name and argument count on an object, or on a class given by name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return get("GameCanvas.instance");
    }

    static Object player() throws Exception {
        return get("GameCanvas.player");
    }

    static int screen() {
        try {
            return (Integer) get("GameCanvas.currentScreen");
        } catch (Exception e) {
            return -1;
        }
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(2 * FRAME);
        display().keyReleased(key);
        Thread.sleep(2 * FRAME);
    }

    static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(2 * FRAME);
    }

    /** Holds a direction key until the condition holds. */
    static void walk(int key, String what, Check check) throws Exception {
        if (!holdUntil(key, 10000, check)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Holds a key until the condition holds or the time is up, and tells whether it holds. */
    static boolean holdUntil(int key, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        display().keyPressed(key);
        try {
            while (!check.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return check.holds();
        } finally {
            display().keyReleased(key);
            Thread.sleep(2 * FRAME);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Moves the cursor of the listed entries to the named one. */
    static void cursorTo(String name) throws Exception {
        Vector<?> entries = (Vector<?>) field(canvas(), "entries");
        while (!field(entries.elementAt(intOf(canvas(), "scrollPos")), "label").equals(name)) {
            press(DOWN);
        }
    }

    /** The text one frame of the game draws, a line for each row it draws on. */
    static String shown() throws Exception {
        StringBuilder text = new StringBuilder();
        int[] row = { Integer.MIN_VALUE };
        Graphics2D buffer = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        buffer.setClip(0, 0, 240, 320);
        call(canvas(), "paint", new J2SEDisplayGraphics(buffer, (MutableImage) Image.createImage(240, 320)) {
            public void drawChar(char c, int x, int y, int anchor) {
                drawString(String.valueOf(c), x, y, anchor);
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(y == row[0] ? "" : "\n").append(s);
                row[0] = y;
            }
        });
        return text.toString();
    }

    static Object scene() throws Exception {
        return get("GameCanvas.scene");
    }

    static int[] tile() throws Exception {
        return new int[] { (Integer) call(player(), "getTileX"), (Integer) call(player(), "getTileY") };
    }

    static int map() throws Exception {
        return intOf(get("GameCanvas.camera"), "mapId");
    }

    /** Puts the hero on a tile of the current map, as script command 0x13 does. */
    static void teleport(int col, int row, int facing) throws Exception {
        call("GameCanvas", "forwardEvent", col, row, facing);
        Thread.sleep(2 * FRAME);
    }

    static int item(String name) throws Exception {
        return (Integer) call("Item", "findIndexByName", name);
    }

    static int count(String name) throws Exception {
        return ((byte[]) field(player(), "itemStock"))[item(name)];
    }

    static int money() throws Exception {
        return ((int[]) field(player(), "counters"))[0];
    }

    /** The stats of a hero by id: 0 is 刘邦. */
    static int[] stats(int hero) throws Exception {
        return (int[]) field(((Object[]) field(player(), "units"))[hero], "stats");
    }

    static boolean dialogOpen() throws Exception {
        return (Boolean) get("GameCanvas.dialogOpen");
    }

    static boolean textShown() throws Exception {
        return field(canvas(), "textLines") != null;
    }

    static boolean scriptRunning() throws Exception {
        return (Boolean) field(scene(), "scriptActive");
    }

    /** Presses the confirm key until no box waits for it, for at most the given number of boxes. */
    static void confirmAll(int boxes) throws Exception {
        for (int i = 0; i < boxes && ((Boolean) field(canvas(), "textWaiting") || dialogOpen()
                || intOf(canvas(), "promptState") == 3 || screen() == 5); i++) {
            press(FIRE);
        }
    }

    /**
     * Walks the hero into the NPC ahead of the tile until its script starts. The walk begins one
     * tile further away, so an NPC that talked before sees its talk end first.
     */
    static void talk(int col, int row, int facing, int key) throws Exception {
        teleport(col + (facing == 2 ? 1 : facing == 3 ? -1 : 0), row + (facing == 0 ? 1 : facing == 1 ? -1 : 0), facing);
        walk(key, "a script to start", Game::scriptRunning);
    }

    /** Fights with plain attacks until the battle is won and the map is back. */
    static void winFight() throws Exception {
        for (int i = 0; i < 200 && screen() != 37; i++) {
            press(FIRE);
        }
        waitFor("the map after the results", () -> {
            press(FIRE);
            return screen() == 3;
        });
    }

    /** A new game from the title, on the first map with the hero in control. */
    static void newGame() throws Exception {
        start(false);
        press(FIRE);
        waitFor("the first map", () -> screen() == 3 && ((Boolean) field(canvas(), "mapActive")));
        waitFor("the map script", () -> !(Boolean) field(get("GameCanvas.scene"), "scriptActive"));
    }
}
