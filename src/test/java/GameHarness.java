import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's VM, as the host does, and drives it the same
 * way: key events through the host's display, soft keys through the command listener, and frames
 * as the game's own loop asks for them (repaint, then serviceRepaints).
 */
class GameHarness {
    /** MicroEmulator's default device codes for the direction keys and fire */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet as the host does, then stops its frame loop so the test steps frames. */
    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "PuyoPuyo2"});
        Thread loop = GameMidlet.gameThread;
        GameMidlet.gameThread = null;
        loop.join(5000);
        // setCurrent reaches the display through the host's event queue; until then no frame paints.
        for (int wait = 0; !GameMidlet.screen.isShown() && wait < 500; wait++) {
            Thread.sleep(10);
        }
    }

    static boolean running() {
        return MIDletBridge.getMIDletContext(GameMidlet.instance) != null;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameMidlet.screen.repaint();
            GameMidlet.screen.serviceRepaints();
        }
    }

    /** Steps frames until the condition holds; fails after the given number. */
    static void until(Condition condition, int most) throws Exception {
        for (int i = 0; !condition.holds(); i++) {
            if (i == most) {
                throw new AssertionError("condition not reached in " + most + " frames");
            }
            frames(1);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    /**
     * A frame that changes the soft keys makes the host queue one more paint. It is let run first,
     * so the key event that follows reaches the canvas before the next frame, as a user's would.
     */
    static void press(int key) {
        GameMidlet.screen.serviceRepaints();
        display().keyPressed(key);
    }

    static void release(int key) {
        GameMidlet.screen.serviceRepaints();
        display().keyReleased(key);
    }

    /** A press and release between two frames, then a frame with the key up. */
    static void tap(int key) {
        press(key);
        release(key);
        frames(2);
    }

    static void taps(int... keys) {
        for (int key : keys) {
            tap(key);
        }
    }

    /** The command on soft key 1 (left) or 2 (right), or null. */
    static Command softKey(int which) throws Exception {
        return (Command) field(GameMidlet.class, "softKey" + which).get(null);
    }

    static void soft(int which) throws Exception {
        ((GameMidlet) GameMidlet.instance).commandAction(softKey(which), GameMidlet.screen);
        frames(1);
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) throws Exception {
        return field(PuyoPuyo2.class, name).get(null);
    }

    static int number(String name) throws Exception {
        return (Integer) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(PuyoPuyo2.class, name).set(null, value);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    static PlayerBoard board(int index) throws Exception {
        return ((PlayerBoard[]) get("boards"))[index];
    }

    static int[][] grid(PlayerBoard board) throws Exception {
        return (int[][]) get(board, "grid");
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PuyoPuyo2", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int recordedScore(byte[] record, int index) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | record[2 + index * 4 + i] & 0xFF;
        }
        return value;
    }

    /** From the title through the menu's first entry to the slot board. */
    static void startRoundFromTitle() throws Exception {
        taps(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        until(() -> number("roundState") == 1, 60);
    }

    /** From the slot board's spin, through the opponent's pages, to the START countdown. */
    static void pickToCountdown() throws Exception {
        until(() -> number("roundState") >= 1, 60);
        tap(Canvas.KEY_NUM5);
        until(() -> number("roundState") == 4, 60);
        tap(Canvas.KEY_NUM5);
        until(() -> number("roundState") == 5, 10);
    }

    /** Through the countdown to the first frame in which both fields play. */
    static void pickToMatch() throws Exception {
        pickToCountdown();
        until(() -> number("roundState") == 6, 40);
        frames(1);
    }

    /** Starts the game once for tests that need its loaded state but not a fresh start. */
    static void ensureStarted() throws Exception {
        if (GameMidlet.instance == null) {
            start();
            until(() -> number("screenState") == 2, 60);
        }
    }

    /** Fills column 3 of a field up to the spawn cell with garbage, so its next pair can't enter. */
    static void topOut(PlayerBoard board) throws Exception {
        int[][] grid = grid(board);
        for (int row = 2; row < 14; row++) {
            grid[3 + row * 8][0] = 5;
        }
    }

    /** Pause, then 首頁, back to the title. */
    static void quitToTitle() throws Exception {
        soft(1);
        soft(2);
        until(() -> number("screenState") == 2, 10);
        frames(2);
    }
}
