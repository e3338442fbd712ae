/*
 * A MIDlet base class that runs a repaint loop, collects key input into bitmasks, reads
 * length-prefixed blocks from resource packs and stores data in record stores. The constructor
 * builds a Canvas that draws into a 150x150 off-screen image. On each paint the canvas reads the
 * keys, works out new and repeating presses, calls the subclass's render with the dirty flag, then
 * draws the buffer centred on the display. startApp starts a thread that repaints about every 30
 * ms until destroyApp clears gameThread. Pack reading is stateful: openPack sets the shared
 * stream, then readBytes, readImage and skipBlocks consume blocks in order, and a failed read
 * clears resourceOpen so later readBytes and readImage calls return null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subclasses supply render, which runs inside the canvas paint once serviceRepaints forces it from
 * the game thread.
 */
abstract class GameMidlet extends MIDlet implements CommandListener, Runnable {

    /**
     * When dirty is true, both the display and the off-screen buffer have already been filled with
     * black before this call.
     */
    abstract void render(boolean dirty);

    /**
     * Class used by openPack to look up pack resources with getResourceAsStream.
     */
    public static Class appClass;
    /**
     * Draws into the 150x150 off-screen buffer, not the display, and the text helpers below all
     * draw through it.
     */
    public static Graphics graphics;
    public static Image logo;

    /** Key bitmask read from the canvas each frame */
    static int keyState = 0;

    /** Keys newly pressed this frame */
    static int triggeredKeys = 0;

    /** Keys pressed this frame, plus held keys when the repeat timer fires */
    static int repeatKeys = 0;

    /** Frames left until held keys repeat */
    static int repeatTimer = 0;

    /** Key state of the previous frame */
    static int prevKeyState = 0;

    /** Action codes for the two soft keys */
    protected static final int CMD_LEFT  = 0x20000;
    /**
     * These action codes are bits 17 and 18, above the key bits 0 to 16 that the canvas uses.
     */
    protected static final int CMD_RIGHT = 0x40000;

    /** Last soft key action dispatched by the platform */
    protected static int pendingAction = 0;

    /** Frame counter, incremented each render */
    public static int frameCount = 0;

    /** Set while the round is paused */
    public static boolean paused = false;

    /** The canvas's off-screen buffer, for helpers that composite over it */
    public static Image screenBuffer;

    /** Set when the screen needs a full redraw; passed to render() */
    public boolean dirty = true;

    /** Cached command objects for softkey dispatch */
    private static Command softKey1 = null;
    private static Command softKey2 = null;

    /**
     * Seeded in the constructor, so randomInt cannot be used before a GameMidlet exists.
     */
    private static Random random = null;
    /**
     * Only one pack is held at a time because openPack closes the previous stream before opening
     * the next one.
     */
    private static InputStream resourceStream = null;
    /**
     * openPack sets this to true, and any failed block read sets it to false.
     */
    private static boolean resourceOpen;

    public static boolean running = true;
    /**
     * While this is false, every showNotify queues CMD_LEFT as the pending action.
     */
    protected static boolean introDone = false;

    /**
     * Stored as decimal text in record 1 of the store "p".
     */
    public int savedScore = 0;

    public static MIDlet instance;

    protected static final int COLOR_BG = 0x000000;
    protected static final int COLOR_TEXT = 0xFFFFFF;

    public static final Player[] players = new Player[2];
    public static boolean musicOn;

    private static Display display;
    public static Canvas screen;
    /**
     * The run loop keeps going only while this is non-null.
     */
    protected static Thread gameThread = null;

    /**
     * This must run before any static helper is used, since it sets graphics, screenBuffer,
     * appClass and random.
     */
    public GameMidlet() {
        instance = this;
        appClass = this.getClass();
        display = Display.getDisplay(this);

        screen = new Canvas() {
            // keyMask holds the keys that are down now, and pendingKeys collects every key pressed
            // since the last consumeKeys call.
            private int keyMask = 0, pendingKeys = 0;
            private Graphics bufferGraphics = null;
            public Image buffer = null;

            {
                // The buffer is a fixed 150x150, so the drawing code works in the range 0 to 149,
                // and x 75 is its horizontal centre.
                screenBuffer = this.buffer = Image.createImage(150, 150);
                bufferGraphics = this.buffer.getGraphics();
                graphics = this.bufferGraphics;
            }

            public int clearBit(int value, int bit) {
                return value & (~(1 << bit));
            }

            // Example: with UP (bit 12) held, pressing FIRE (bit 16) turns 0x1000 into 0x11000,
            // and pendingKeys also gains 0x11000.
            public int setBit(int value, int bit) {
                int out = clearBit(value, bit);
                // Adding the whole mask here lets consumeKeys still report every key that was
                // pressed and released before the next frame.
                pendingKeys |= out = out | (1 << bit);
                return out;
            }

            // Number, star and pound keys keep their key codes, and every other key becomes a game
            // action, so KEY_NUM2 stays a digit rather than turning into UP.
            public int keyOrAction(int key) {
                if (key == 0) return 0;
                switch (key) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                case Canvas.KEY_STAR:
                case Canvas.KEY_POUND:
                    return key;
                default:
                    return getGameAction(key);
                }
            }

            // Returns the held keys together with any key tapped since the last call, then clears
            // the tap record.
            public int consumeKeys() {
                int out = keyMask | pendingKeys;
                pendingKeys = 0;
                return out;
            }

            // Marking the screen dirty makes the next paint clear both surfaces.
            protected synchronized void hideNotify() {
                dirty = true;
            }

            // KEY_NUM3, KEY_NUM7 and KEY_NUM9 pass keyOrAction, but no case matches them, so they
            // set no bit.
            public synchronized void keyPressed(int key) {
                switch (keyOrAction(key)) {
                case Canvas.UP:
                    keyMask = setBit(keyMask, 12);
                    break;
                case Canvas.LEFT:
                    keyMask = setBit(keyMask, 13);
                    break;
                case Canvas.RIGHT:
                    keyMask = setBit(keyMask, 14);
                    break;
                case Canvas.DOWN:
                    keyMask = setBit(keyMask, 15);
                    break;
                case Canvas.FIRE:
                    keyMask = setBit(keyMask, 16);
                    break;
                case Canvas.KEY_POUND:
                    keyMask = setBit(keyMask, 11);
                    break;
                case Canvas.KEY_STAR:
                    keyMask = setBit(keyMask, 10);
                    break;
                case Canvas.KEY_NUM0:
                    keyMask = setBit(keyMask, 0);
                    break;
                case Canvas.KEY_NUM1:
                    keyMask = setBit(keyMask, 1);
                    break;
                case Canvas.KEY_NUM2:
                    keyMask = setBit(keyMask, 2);
                    break;
                case Canvas.KEY_NUM4:
                    keyMask = setBit(keyMask, 4);
                    break;
                case Canvas.KEY_NUM5:
                    keyMask = setBit(keyMask, 5);
                    break;
                case Canvas.KEY_NUM6:
                    keyMask = setBit(keyMask, 6);
                    break;
                case Canvas.KEY_NUM8:
                    keyMask = setBit(keyMask, 8);
                    break;
                }
            }

            public synchronized void keyReleased(int key) {
                switch (keyOrAction(key)) {
                case Canvas.UP:
                    keyMask = clearBit(keyMask, 12);
                    break;
                case Canvas.LEFT:
                    keyMask = clearBit(keyMask, 13);
                    break;
                case Canvas.RIGHT:
                    keyMask = clearBit(keyMask, 14);
                    break;
                case Canvas.DOWN:
                    keyMask = clearBit(keyMask, 15);
                    break;
                case Canvas.FIRE:
                    keyMask = clearBit(keyMask, 16);
                    break;
                case Canvas.KEY_POUND:
                    keyMask = clearBit(keyMask, 11);
                    break;
                case Canvas.KEY_STAR:
                    keyMask = clearBit(keyMask, 10);
                    break;
                case Canvas.KEY_NUM0:
                    keyMask = clearBit(keyMask, 0);
                    break;
                case Canvas.KEY_NUM1:
                    keyMask = clearBit(keyMask, 1);
                    break;
                case Canvas.KEY_NUM2:
                    keyMask = clearBit(keyMask, 2);
                    break;
                case Canvas.KEY_NUM4:
                    keyMask = clearBit(keyMask, 4);
                    break;
                case Canvas.KEY_NUM5:
                    keyMask = clearBit(keyMask, 5);
                    break;
                case Canvas.KEY_NUM6:
                    keyMask = clearBit(keyMask, 6);
                    break;
                case Canvas.KEY_NUM8:
                    keyMask = clearBit(keyMask, 8);
                    break;
                }
            }

            // The steps run in this order: clear if dirty, read the keys, then render. Render
            // therefore sees this frame's keys and a black surface on a full redraw.
            public void paint(Graphics canvasGraphics) {
                if (dirty) {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, getWidth(), getHeight());
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 150, 150);
                }

                // Read the key state collected since the last frame
                keyState = consumeKeys();

                // Newly pressed keys; held keys repeat after a delay
                triggeredKeys = keyState & ~prevKeyState;
                // Example: a key first pressed in frame 0 sets the timer to 8, so if it is held,
                // repeatKeys repeats it in frame 8 and again every 2 frames after that (frames 10,
                // 12 and so on).
                repeatKeys = triggeredKeys;
                if (triggeredKeys != 0) {
                    repeatTimer = 8;
                } else if (--repeatTimer == 0) {
                    repeatKeys = keyState;
                    repeatTimer = 2;
                }
                // Saved after the comparison, so the next frame finds new presses against this
                // frame's state.
                prevKeyState = keyState;

                frameCount++;

                boolean wasDirty = dirty;
                // dirty is cleared before render, so if render sets it to true again, the flag
                // carries over to the next frame.
                dirty = false;
                GameMidlet.this.render(wasDirty);

                // Draw the off-screen buffer centred on the display
                canvasGraphics.drawImage(this.buffer, getWidth() / 2,
                        getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Clearing keyMask means no key still counts as held when the screen comes back.
            protected synchronized void showNotify() {
                if (!introDone) {
                    pendingAction = CMD_LEFT;
                }
                dirty = true;
                keyMask = 0;
            }
        };
        // Soft key commands added by setSoftKeys are sent to commandAction.
        screen.setCommandListener(this);

        try {
            // If loading fails, logo stays null.
            logo = Image.createImage("/segalogo.png");
        } catch (IOException e) {
        }

        random = new Random(System.currentTimeMillis());
    }

    /**
     * Commands are matched by identity against the cached soft keys, and any other command is
     * ignored. Only the latest action is kept.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == softKey1) {
            pendingAction = CMD_LEFT;
        } else if (c == softKey2) {
            pendingAction = CMD_RIGHT;
        }
    }

    /**
     * Nulling the thread ends the run loop after its current frame.
     */
    public void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    public static void drawCenteredText(int color, String text, int y) {
        drawOutlinedText(color, text, 75, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawTextAt(int color, String text, int x, int y) {
        drawOutlinedText(color, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text four times in grey, offset by one pixel each way, then once in the given
     * colour on top, which gives it an outline.
     */
    public static void drawOutlinedText(int color, String text, int x, int y, int anchor) {
        graphics.setColor(0x404040);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Returns true when no stream is open or the close succeeds. If close throws, it returns false
     * and the stream stays set.
     */
    public static boolean closeResourceStream() {
        if (resourceStream == null) {
            return true;
        } else {
            try {
                resourceStream.close();
                resourceStream = null;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Opens the resource named "f" plus the number, for example 3 gives "f3". Any exception retries
     * indefinitely. A missing resource leaves the stream null, so the next read fails and clears
     * resourceOpen.
     */
    public static void openPack(int number) {
        resourceOpen = true;

        while (true) {
            try {
                if (resourceStream != null) {
                    // The previous pack is closed first; if that close throws, the loop retries
                    // it.
                    resourceStream.close();
                }

                resourceStream = appClass.getResourceAsStream("f" + number);
                return;
            } catch (Exception e) {
                Thread.yield();
            }
        }
    }

    /**
     * The store "p" is created if it is missing. On a first run it writes "0" as record 1 and
     * leaves savedScore as it is. A parse failure is printed and also leaves savedScore unchanged.
     */
    public void loadScore() {
        RecordStore rms = null;
        byte[] b = null;

        try {
            rms = RecordStore.openRecordStore("p", true);
            if (rms.getNumRecords() == 0) {
                b = Integer.toString(0).getBytes();
                rms.addRecord(b, 0, b.length);
            } else {
                b = rms.getRecord(1);
                savedScore = Integer.parseInt(new String(b));
            }
            rms.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure to decode the image also clears resourceOpen, so later reads from this pack return
     * null.
     */
    public static Image readImage() {
        try {
            byte[] data = readBytes();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            resourceOpen = false;
            return null;
        }
    }

    public static byte[] readBytes() {
        if (!resourceOpen) {
            return null;
        } else {
            // Yields between block loads so other threads can run.
            Thread.yield();

            try {
                // The block length is a 16-bit little-endian value, low byte first: for example
                // bytes 0x10 and 0x02 give 0x0210, which is 528. At end of stream both reads
                // return -1, giving -257, and the negative array size throws and clears
                // resourceOpen.
                byte[] data = new byte[resourceStream.read() + (resourceStream.read() << 8)];
                resourceStream.read(data);
                return data;
            } catch (Exception e) {
                resourceOpen = false;
                return null;
            }
        }
    }

    /**
     * Marks the screen dirty so the next paint clears both surfaces.
     */
    public void pauseApp() {
        dirty = true;
        keyState = 0;
    }

    /**
     * Only a missing store or record returns null. Any other failure closes the store and
     * retries without limit.
     */
    public static byte[] readRecord(String storeName) {
        while (true) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, false);
                byte[] b = rs.getRecord(1);
                rs.closeRecordStore();
                return b;
            } catch (RecordStoreNotFoundException e) {
                return null;
            } catch (InvalidRecordIDException e) {
                closeStore(rs);
                return null;
            } catch (Exception e) {
                closeStore(rs);
            }
        }
    }

    /**
     * Masking the sign bit makes the value non-negative before the modulo. For example, -7 becomes
     * 2147483641, and with n of 10 the result is 1. An n of zero throws ArithmeticException.
     */
    public static int randomInt(int n) {
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    /**
     * serviceRepaints blocks until paint finishes, and then the thread sleeps for the rest of 30
     * ms, so a frame takes at least 30 ms. Exceptions are ignored and the loop carries on.
     */
    public void run() {
        while (gameThread != null) {
            try {
                long time = System.currentTimeMillis();
                screen.repaint();
                screen.serviceRepaints();
                time = System.currentTimeMillis() - time;
                if (time < 30L) {
                    Thread.sleep(30L - time);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Errors are printed and not retried, unlike in writeRecord.
     */
    public void saveScore() {
        RecordStore rms = null;
        byte[] b = null;

        try {
            rms = RecordStore.openRecordStore("p", true);
            b = Integer.toString(savedScore).getBytes();
            if (rms.getNumRecords() == 0) {
                rms.addRecord(b, 0, b.length);
            } else {
                rms.setRecord(1, b, 0, b.length);
            }
            rms.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set softkey commands on the LCD UI Canvas.
     * Null means no command shown.
     */
    protected static void setSoftKeys(String key1, String key2) {
        // Removing the old commands first keeps the earlier labels from showing beside the new
        // ones.
        if (softKey1 != null) {
            screen.removeCommand(softKey1);
            softKey1 = null;
        }
        if (softKey2 != null) {
            screen.removeCommand(softKey2);
            softKey2 = null;
        }
        if (key1 != null) {
            // Priorities 1 and 2 set the order of the two commands.
            softKey1 = new Command(key1, Command.SCREEN, 1);
            screen.addCommand(softKey1);
        }
        if (key2 != null) {
            softKey2 = new Command(key2, Command.SCREEN, 2);
            screen.addCommand(softKey2);
        }
        // Clear any queued action from previous command set
        pendingAction = 0;
    }

    /**
     * Each block starts with the same two-byte little-endian length that readBytes uses. A
     * numBlocks of zero or less returns true without reading anything.
     */
    public static boolean skipBlocks(int numBlocks) {
        while (numBlocks > 0) {
            try {
                int size = resourceStream.read() + (resourceStream.read() << 8);
                resourceStream.skip(size);
                --numBlocks;
            } catch (Exception e) {
                resourceOpen = false;
                return false;
            }
        }

        return true;
    }

    /**
     * Requests a collection, then pauses for 30 ms. An interruption is ignored.
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(30L);
        } catch (Exception e) {
        }
    }

    /**
     * Only creates a thread when none exists. Resuming from a pause with the thread still set
     * changes nothing.
     */
    public void startApp() {
        if (gameThread == null) {
            display.setCurrent(screen);
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * When newRecord is true, or the store has no record yet, data is appended. Otherwise record
     * 1 is overwritten. Any failure closes the store and retries without limit.
     */
    public static void writeRecord(String storeName, byte[] data, boolean newRecord) {
        while (true) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                // addRecord appends a new record, so readRecord, which reads record 1, still
                // returns the first record stored.
                if (newRecord || rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
                return;
            } catch (Exception e) {
                closeStore(rs);
            }
        }
    }

    // Closes a store left open by a failed read or write, so each retry opens it only once.
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
