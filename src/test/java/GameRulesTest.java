/*
 * Calls the game class's static rules directly, after GameHarness has started the game once, and
 * checks them against worked numbers: how addScore moves remaining, totalExp, level and overflow,
 * how insertHighScore places a score, how nextRandom walks its table, how GameMidlet's pack reader
 * ends, and how the settings record is laid out. Each test sets the statics it reads first, since
 * the loaded game and earlier tests leave them changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game class's rules and GameMidlet's resource and record helpers that the jobs rest on. */
public class GameRulesTest extends GameHarness {

    @BeforeClass
    public static void loadGame() throws Exception {
        ensureStarted();
    }

    /**
     * Sets the statics as a fresh pick leaves them: level, remaining span, overflow, zero totals,
     * roundEnded off and 17 empty slots.
     */
    private static void pickedAt(int level, int remaining, int overflow) throws Exception {
        set("level", level);
        set("remaining", remaining);
        set("overflow", overflow);
        set("totalExp", 0);
        set("startScore", 0);
        set("roundEnded", false);
        set("filled", new boolean[17]);
    }

    @Test
    public void addScoreMovesExperienceAndLevel() throws Exception {
        // A lost round counts toward REST, and only the first call after a pick counts.
        pickedAt(0, 15000, 0);
        // A 14000 loss takes remaining from 15000 to 1000; the second call does nothing, since the
        // first ended the round.
        PuyoPuyo2.addScore(14000, false);
        PuyoPuyo2.addScore(99999, true);
        assertEquals(1000, number("remaining"));
        assertEquals(14000, number("totalExp"));
        assertEquals(5, number("pendingCount"));

        // Without a win REST is pinned at 1, and the gain is cut to what was left.
        pickedAt(0, 1000, 0);
        // With 1000 left a 5000 loss adds only 999, keeping remaining at 1 and the level at 0.
        PuyoPuyo2.addScore(5000, false);
        assertEquals(1, number("remaining"));
        assertEquals(999, number("totalExp"));
        assertEquals(0, number("level"));

        // A win past the span moves up, and the excess beyond the next span is kept as overflow.
        pickedAt(0, 15000, 0);
        // 40000 against a 15000 span is 25000 over, 5000 past level 1's 20000 span: level 1,
        // remaining 1, overflow -5000.
        PuyoPuyo2.addScore(40000, true);
        assertEquals(1, number("level"));
        assertEquals(1, number("remaining"));
        assertEquals(-5000, number("overflow"));
        set("roundEnded", false);
        // Once roundEnded is cleared, a further win with that overflow pending moves to level 2
        // with remaining 14000.
        PuyoPuyo2.addScore(1000, true);
        assertEquals(2, number("level"));
        assertEquals(14000, number("remaining"));
        assertEquals(0, number("overflow"));

        // Filling the level's last slot moves up with a new span.
        pickedAt(0, 15000, 0);
        // Slots 0 to 4 all filled: even a 100 loss levels up, counting the full 15000 and opening
        // level 1's 20000 span.
        boolean[] filled = (boolean[]) get("filled");
        for (int slot = 0; slot < 5; slot++) {
            filled[slot] = true;
        }
        PuyoPuyo2.addScore(100, false);
        assertEquals(1, number("level"));
        assertEquals(20000, number("remaining"));
        assertEquals(15000, number("totalExp"));

        // A win at level 4 leads to the ending and leaves the counters.
        pickedAt(4, 777, 0);
        PuyoPuyo2.addScore(100, true);
        assertEquals(5, number("level"));
        assertEquals(777, number("remaining"));
        assertEquals(0, number("totalExp"));
    }

    @Test
    public void bestScoresTakeAHigherScoreAndPutTiesBelow() throws Exception {
        // insertHighScore writes into the array it holds: 300 goes below the old 300 and pushes
        // 100 out, a second 100 is below all five and changes nothing, 600 goes on top and drops
        // 200.
        int[] best = {500, 400, 300, 200, 100};
        set("highScores", best);
        int[] scores = {300, 100, 600};
        int[][] expected = {{500, 400, 300, 300, 200}, {500, 400, 300, 300, 200}, {600, 500, 400, 300, 300}};
        for (int i = 0; i < scores.length; i++) {
            set("score", scores[i]);
            PuyoPuyo2.insertHighScore();
            assertArrayEquals(expected[i], best);
        }
    }

    @Test
    public void bothFieldsDrawTheSamePairsFromTheTable() throws Exception {
        set("seenFlags", new boolean[128]);
        int[] first = new int[2];
        int[] second = new int[2];
        int[][] drawn = new int[10][];
        // Ten draws from 120 end at 2, as a step of one a draw, wrapping at 128, gives.
        int index = 120;
        for (int i = 0; i < 10; i++) {
            index = PuyoPuyo2.nextRandom(index, first);
            drawn[i] = first.clone();
            assertTrue(first[0] >= 0 && first[0] < 5 && first[1] >= 0 && first[1] < 5);
        }
        assertEquals(2, index);
        // Starting again at 120 gives the same pairs, so two fields drawing from the same index
        // get the same pieces.
        index = 120;
        for (int i = 0; i < 10; i++) {
            index = PuyoPuyo2.nextRandom(index, second);
            assertArrayEquals(drawn[i], second);
        }
        assertFalse(((boolean[]) get("seenFlags"))[127]);
    }

    @Test
    public void packReaderGivesNullPastAShortOrMissingPack() throws Exception {
        // Pack 98 holds one image 3 pixels wide; reads past it give null, and closing still
        // succeeds.
        GameMidlet.openPack(98);
        Image image = GameMidlet.readImage();
        assertNotNull(image);
        assertEquals(3, image.getWidth());
        assertNull(GameMidlet.readImage());
        assertNull(GameMidlet.readBytes());
        assertTrue(GameMidlet.closeResourceStream());

        GameMidlet.openPack(98);
        // Skipping that one block leaves nothing to read.
        assertTrue(GameMidlet.skipBlocks(1));
        assertNull(GameMidlet.readImage());
        assertTrue(GameMidlet.closeResourceStream());

        // Pack 97 gives nothing at all and can't skip a block.
        GameMidlet.openPack(97);
        assertNull(GameMidlet.readImage());
        assertFalse(GameMidlet.skipBlocks(1));
        assertTrue(GameMidlet.closeResourceStream());

        // In pack 15 the block after twelve skipped ones is an image 54 wide.
        GameMidlet.openPack(15);
        assertTrue(GameMidlet.skipBlocks(12));
        assertEquals(54, GameMidlet.readImage().getWidth());
        assertTrue(GameMidlet.closeResourceStream());
    }

    @Test
    public void settingsRecordIsWrittenAndReadBackInItsLayout() throws Exception {
        // This VM's last start went no further than the download prompt: a load creates the record.
        PuyoPuyo2.loadSettings();
        set("highScores", new int[] {0x01020304, 12345, 3, 2, 1});
        PuyoPuyo2.flags[0] = false;
        GameMidlet.musicOn = true;
        // Byte 0 is the music setting, byte 1 flags[0], then the scores big-endian: 0x01020304 as
        // 1, 2, 3, 4 and 12345 (0x3039) as 0, 0, 0x30, 0x39.
        PuyoPuyo2.saveSettings(false, false);
        byte[] record = record();
        assertEquals(1, record[0]);
        assertEquals(0, record[1]);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 0x30, 0x39}, java.util.Arrays.copyOfRange(record, 2, 10));

        set("highScores", new int[] {-1, -1, -1, -1, -1});
        PuyoPuyo2.flags[0] = true;
        GameMidlet.musicOn = false;
        PuyoPuyo2.loadSettings();
        assertArrayEquals(new int[] {0x01020304, 12345, 3, 2, 1}, (int[]) get("highScores"));
        assertFalse(PuyoPuyo2.flags[0]);
        assertTrue(GameMidlet.musicOn);
        assertTrue(PuyoPuyo2.flags[1]);
        // flags[0] back on for the other tests.
        PuyoPuyo2.flags[0] = true;
    }
}
