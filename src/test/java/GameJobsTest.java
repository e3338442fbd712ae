/*
 * Walks one game through what a user does, from the first start to the third, by sending keys and
 * soft-key commands through GameHarness and reading the game's statics and its record store after
 * each step. The fixed name order is needed: job01 starts the game, later jobs pick it up on the
 * title where the one before left it, and job13 and job14 start the MIDlet again. Some jobs seed
 * statics (filled slots, score, level, players) before driving keys and put back what later jobs
 * read.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static javax.microedition.lcdui.Canvas.KEY_STAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, in the order a user meets them. They share one game in one VM, as the host's
 * statics do: each starts and ends on the title, and the last two end the MIDlet and start it
 * again, so the trial count runs as it does for a user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness {

    @Test
    public void job01StartLoadsSettingsAndShowsTheTitle() throws Exception {
        // The title is screenState 2 and must be reached within 60 frames of the first start.
        start();
        until(() -> number("screenState") == 2, 60);
        // Loading ends with loadProgress at 256; job14 sees 0 when the download prompt takes its
        // place.
        assertEquals(256, field(GameScreens.class, "loadProgress").get(null));
        // A first run creates a 200-byte record: byte 0 holds the music setting, then five best
        // scores of four big-endian bytes each from byte 2, all zero here.
        byte[] record = record();
        assertEquals(200, record.length);
        assertEquals(1, record[0]);
        for (int i = 0; i < 5; i++) {
            assertEquals(0, recordedScore(record, i));
        }
        // Music, flags[1] and introDone all come up on after a clean load.
        assertTrue(GameMidlet.musicOn);
        assertTrue(PuyoPuyo2.flags[1]);
        assertTrue(GameMidlet.introDone);
        // The title shows only the right soft key, 結束.
        assertEquals("結束", softKey(2).getLabel());
        assertNull(softKey(1));
    }

    @Test
    public void job02TitlePagesCycleAndAConfirmKeyOpensTheMenu() throws Exception {
        // Alternating 6 and RIGHT checks both keys; four steps go 1, 2, 3 and wrap to 0.
        int[] forward = {KEY_NUM6, RIGHT, KEY_NUM6, RIGHT};
        for (int page = 1; page <= 4; page++) {
            tap(forward[page - 1]);
            assertEquals(page % 4, number("helpPage"));
        }
        // 4 from page 0 wraps back to page 3, and three LEFTs walk down to 0.
        taps(KEY_NUM4);
        assertEquals(3, number("helpPage"));
        taps(LEFT, LEFT, LEFT);
        assertEquals(0, number("helpPage"));
        // Each of the four confirm keys opens the menu (screenState 3); the menu opens on entry 0,
        // so two 8s and a 5 pick entry 2, which returns to the title.
        for (int key : new int[] {KEY_NUM5, FIRE, KEY_STAR, KEY_POUND}) {
            tap(key);
            assertEquals(3, number("screenState"));
            taps(KEY_NUM8, KEY_NUM8, KEY_NUM5);
            assertEquals(2, number("screenState"));
        }
    }

    @Test
    public void job03MenuMovesWrapsAndOpensEachEntry() throws Exception {
        // Entries 0 to 3 wrap both ways: from 0, 2 gives 3, and 8 from 3 gives 0.
        tap(KEY_NUM5);
        int[] keys = {KEY_NUM2, KEY_NUM8, KEY_NUM0, DOWN, UP, UP, KEY_NUM8};
        int[] expected = {3, 0, 3, 0, 3, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals(expected[i], number("selection"));
        }
        // A held key moves at once, again on the 8th frame, then every 2nd frame.
        press(KEY_NUM8);
        // Frames run between checks: 1 frame for the first move (3 to 0), 8 more for the second, 2
        // more for the third.
        int[] held = {1, 8, 2};
        for (int i = 0; i < held.length; i++) {
            frames(held[i]);
            assertEquals(i, number("selection"));
        }
        release(KEY_NUM8);
        frames(1);
        // From entry 2, 2 moves to entry 1 and 5 opens settings (screenState 8).
        taps(KEY_NUM2, KEY_NUM5);
        assertEquals(8, number("screenState"));
        // A confirm straight away leaves settings, so settings opens on its leaving entry.
        tap(KEY_NUM5);
        assertEquals(3, number("screenState"));
        // The menu opens on entry 0 again, so 8, 8, 5 is entry 2, back to the title, where 結束
        // returns.
        taps(KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertEquals(2, number("screenState"));
        assertEquals("結束", softKey(2).getLabel());
        // Entry 0 goes to the slot board, screenState 4; the round is then played into the match
        // and quit from the pause menu.
        taps(KEY_NUM5, KEY_NUM5);
        assertEquals(4, number("screenState"));
        pickToMatch();
        quitToTitle();
    }

    @Test
    public void job04SettingsToggleAndAreReadBackOnTheNextLoad() throws Exception {
        // Title, menu, entry 1: settings.
        taps(KEY_NUM5, KEY_NUM8, KEY_NUM5);
        assertEquals(8, number("screenState"));
        // Two toggles, each one entry further up, turn off flags[0] and the music setting, with
        // flags[1] following music.
        taps(KEY_NUM2, KEY_NUM5, KEY_NUM2, KEY_NUM5);
        assertFalse(PuyoPuyo2.flags[0]);
        assertFalse(PuyoPuyo2.flags[1]);
        assertFalse(GameMidlet.musicOn);
        // Leaving settings writes the record: byte 0 is music, byte 1 flags[0].
        taps(KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertEquals(3, number("screenState"));
        assertEquals(0, record()[0]);
        assertEquals(0, record()[1]);

        // Setting the statics back on before loadSettings shows the values come from the record,
        // not from memory.
        PuyoPuyo2.flags[0] = PuyoPuyo2.flags[1] = GameMidlet.musicOn = true;
        PuyoPuyo2.loadSettings();
        assertFalse(PuyoPuyo2.flags[0]);
        assertFalse(GameMidlet.musicOn);

        // Into settings again, both toggles back on, and out to the menu, which saves 1 and 1.
        taps(KEY_NUM8, KEY_NUM5, KEY_NUM2, KEY_NUM5, KEY_NUM2, KEY_NUM5, KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertEquals(1, record()[0]);
        assertEquals(1, record()[1]);
        assertTrue(PuyoPuyo2.flags[0]);
        taps(KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertEquals(2, number("screenState"));
    }

    @Test
    public void job05SoundKeyTogglesMusicAndIsIgnoredWhilePaused() throws Exception {
        Player title = GameMidlet.players[0];
        Player round = GameMidlet.players[1];
        assertEquals(Player.STARTED, title.getState());
        // KEY_NUM1 works on the title: it stops the title player, clears music and flags[1], and
        // writes byte 0 at once.
        tap(KEY_NUM1);
        assertFalse(GameMidlet.musicOn);
        assertFalse(PuyoPuyo2.flags[1]);
        assertTrue(title.getState() != Player.STARTED);
        assertEquals(0, record()[0]);
        tap(KEY_NUM1);
        assertTrue(GameMidlet.musicOn);
        assertEquals(Player.STARTED, title.getState());
        assertEquals(1, record()[0]);

        // In a match the same key stops and restarts the round player.
        startRoundFromTitle();
        pickToMatch();
        assertEquals(Player.STARTED, round.getState());
        tap(KEY_NUM1);
        assertTrue(round.getState() != Player.STARTED);
        tap(KEY_NUM1);
        assertEquals(Player.STARTED, round.getState());
        // While paused (soft key 1) the key changes nothing and saves nothing.
        soft(1);
        tap(KEY_NUM1);
        assertTrue(GameMidlet.musicOn);
        assertEquals(1, record()[0]);
        soft(1);
        quitToTitle();

        // With no player made in loading, the key still turns the sound off and on and saves it.
        GameMidlet.players[0] = GameMidlet.players[1] = null;
        tap(KEY_NUM1);
        assertEquals(0, record()[0]);
        tap(KEY_NUM1);
        assertEquals(1, record()[0]);
        // Putting the players back and restarting tune 0 leaves the title music playing for later
        // jobs.
        GameMidlet.players[0] = title;
        GameMidlet.players[1] = round;
        PuyoPuyo2.startMusic(0);
    }

    @Test
    public void job06SlotBoardSpinsStopsAndLeadsThroughTheOpponentToTheMatch() throws Exception {
        ((boolean[]) get("filled"))[2] = true;
        startRoundFromTitle();
        Set<Integer> slots = new HashSet<Integer>();
        for (int i = 0; i < 40; i++) {
            frames(1);
            slots.add(number("curSlot"));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 3, 4)), slots);
        // A confirm stops the spin: roundState 2, and curSlot holds still for 10 frames.
        tap(KEY_NUM5);
        int slot = number("curSlot");
        assertEquals(2, number("roundState"));
        frames(10);
        assertEquals(slot, number("curSlot"));
        // roundState 4 shows the opponent's pages; five frames in, lineStep has reached 1.
        until(() -> number("roundState") == 4, 40);
        frames(5);
        assertEquals(1, number("lineStep"));
        // A confirm skips to the countdown (5), then play (6) puts 暫停 on the left soft key.
        tap(KEY_NUM5);
        assertEquals(5, number("roundState"));
        until(() -> number("roundState") == 6, 40);
        assertEquals("暫停", softKey(1).getLabel());
        // Quitting to the title clears the filled slots.
        quitToTitle();
        assertFalse(((boolean[]) get("filled"))[2]);
    }

    @Test
    public void job07PairMovesTurnsDropsLocksAndClearsWhileTheComputerPlays() throws Exception {
        startRoundFromTitle();
        pickToMatch();
        PlayerBoard player = board(0);
        int[][] pairs = (int[][]) get(player, "pairs");
        // Cells index as col + row * 8, so % 8 is the column: 4 moves the pair from column 3 to 2,
        // 6 back to 3.
        tap(KEY_NUM4);
        assertEquals(2, pairs[0][1] % 8);
        tap(KEY_NUM6);
        assertEquals(3, pairs[0][1] % 8);
        // 5 puts the second cell right of the pivot (+1) and 2 puts it back above (-8).
        tap(KEY_NUM5);
        assertEquals(pairs[0][1] + 1, pairs[1][1]);
        tap(KEY_NUM2);
        assertEquals(pairs[0][1] - 8, pairs[1][1]);
        // flags[0] off reverses the turn: 5 from above now puts it left (-1), and 2 still turns it
        // back above.
        PuyoPuyo2.flags[0] = false;
        tap(KEY_NUM5);
        assertEquals(pairs[0][1] - 1, pairs[1][1]);
        tap(KEY_NUM2);
        // flags[0] is set back before the assert, so later jobs find it on even if the assert
        // fails.
        PuyoPuyo2.flags[0] = true;
        assertEquals(pairs[0][1] - 8, pairs[1][1]);

        // A column-1 four of colour 0 in rows 10 to 13, for the landing to clear.
        int[][] grid = grid(player);
        for (int row = 10; row < 14; row++) {
            grid[1 + row * 8][0] = 0;
        }
        // A held 8 drops the pair one row a frame for 2 points each.
        int score = player.score;
        int row = pairs[0][1] / 8;
        int pieces = (Integer) get(player, "pieceCount");
        press(KEY_NUM8);
        frames(1);
        assertEquals(row + 1, pairs[0][1] / 8);
        assertEquals(score + 2, player.score);
        until(() -> pairs[0][1] / 8 == 13, 20);
        release(KEY_NUM8);
        until(() -> (Integer) get(player, "pieceCount") == pieces + 1, 80);
        // The drop gives 2 per row and the four clears for 40: from row 5, 2 * 8 + 40 = 56 over
        // the old score.
        assertEquals(score + 2 * (13 - row) + 40, player.score);
        for (int cell = 10; cell < 14; cell++) {
            assertEquals(-1, grid[1 + cell * 8][0]);
        }
        // The locked pair stands upright in column 3 at rows 12 and 13.
        assertTrue(grid[3 + 13 * 8][0] >= 0 && grid[3 + 12 * 8][0] >= 0);

        // The computer's field plays on meanwhile: it brings in more than two pieces within 600
        // frames.
        until(() -> (Integer) get(board(1), "pieceCount") > 2, 600);
        quitToTitle();
    }

    @Test
    public void job08PauseFreezesResumesAndQuitsWithTheScoreRecorded() throws Exception {
        startRoundFromTitle();
        pickToMatch();
        PlayerBoard player = board(0);
        int[][] pairs = (int[][]) get(player, "pairs");
        int pieces = (Integer) get(player, "pieceCount");
        press(KEY_NUM8);
        until(() -> pairs[0][1] / 8 == 13, 30);
        release(KEY_NUM8);
        until(() -> (Integer) get(player, "pieceCount") == pieces + 1, 80);
        // The game's score follows board 0's.
        int score = player.score;
        assertEquals(score, number("score"));

        // Soft key 1 pauses and relabels both soft keys.
        soft(1);
        assertTrue(GameMidlet.paused);
        assertEquals("繼續", softKey(1).getLabel());
        assertEquals("首頁", softKey(2).getLabel());
        int index = pairs[0][1];
        int played = (Integer) get(player, "playTime");
        int computer = (Integer) get(board(1), "playTime");
        // While paused a held 8 moves nothing for 20 frames and neither field's playTime counts.
        press(KEY_NUM8);
        frames(20);
        release(KEY_NUM8);
        assertEquals(index, pairs[0][1]);
        assertEquals(played, get(player, "playTime"));
        assertEquals(computer, get(board(1), "playTime"));

        // Soft key 1 again resumes, and playTime moves on within five frames.
        soft(1);
        assertFalse(GameMidlet.paused);
        assertEquals("暫停", softKey(1).getLabel());
        frames(5);
        assertTrue((Integer) get(player, "playTime") > played);

        // Quitting records the score in highScores and resets score and level to 0.
        quitToTitle();
        assertFalse(GameMidlet.paused);
        assertTrue(contains((int[]) get("highScores"), score));
        assertEquals(0, number("score"));
        assertEquals(0, number("level"));
    }

    @Test
    public void job09WinningFillsTheSlotAddsTheTimeBonusAndMovesOn() throws Exception {
        startRoundFromTitle();
        pickToCountdown();
        // curSlot is the slot picked on this board.
        int slot = number("curSlot");
        // Filling the computer's entry column makes it lose, so the player wins; the round ends in
        // roundState 7 with the slot marked filled.
        topOut(board(1));
        until(() -> number("roundState") == 7, 40);
        assertTrue(((boolean[]) get("filled"))[slot]);
        until(() -> number("roundState") == 0, 260);
        // No piece was played, so the 29500 is all win bonus, and it becomes score and totalExp.
        assertEquals(29500, board(0).score);
        assertEquals(29500, number("score"));
        assertEquals(1, number("level"));
        assertEquals(29500, number("totalExp"));
        // 29500 passes level 0's span of 15000 by 14500, leaving 20000 - 14500 = 5500 of level 1's
        // span.
        assertEquals(5500, number("remaining"));
        until(() -> number("roundState") == 1, 60);
        frames(5);
        // The next spin runs over level 1's slots, 5 to 8.
        assertTrue(number("curSlot") >= 5 && number("curSlot") <= 8);
        pickToMatch();
        quitToTitle();
    }

    @Test
    public void job10LosingShowsGameOverThenContinueKeepsProgressOrQuits() throws Exception {
        boolean[] filled = (boolean[]) get("filled");
        // Slot 4 is seeded filled to see whether a continue keeps it.
        filled[4] = true;
        startRoundFromTitle();
        set("score", 1234);
        loseRound();
        assertEquals(5, number("screenState"));
        // A confirm on the game-over screen (5) continues: back to the slot board with score 0,
        // slot 4 still filled, and the lost score already among the best.
        tap(KEY_NUM5);
        assertEquals(4, number("screenState"));
        assertEquals(0, number("score"));
        assertTrue(filled[4]);
        assertTrue(contains((int[]) get("highScores"), 1234));

        until(() -> number("roundState") == 1, 60);
        set("score", 777);
        loseRound();
        // 8 then 5 picks the other game-over entry, which quits to the title and clears the slots.
        taps(KEY_NUM8, KEY_NUM5);
        assertEquals(2, number("screenState"));
        assertFalse(filled[4]);
        assertTrue(contains((int[]) get("highScores"), 777));
    }

    /**
     * Leaves the game-over screen up after a lost round.
     */
    private static void loseRound() throws Exception {
        pickToCountdown();
        // The player's own column 3 is filled, so its next pair can't enter.
        topOut(board(0));
        until(() -> number("roundState") == 7, 40);
        // roundEnded marks when the result can be confirmed.
        until(() -> (Boolean) get("roundEnded"), 60);
        tap(KEY_NUM5);
    }

    @Test
    public void job11WinningTheLastLevelPlaysTheEnding() throws Exception {
        set("level", 4);
        boolean[] filled = (boolean[]) get("filled");
        for (int slot = 0; slot < 14; slot++) {
            filled[slot] = true;
        }
        startRoundFromTitle();
        // roundState reaches 2 with no key, on slot 14.
        until(() -> number("roundState") == 2, 10);
        assertEquals(14, number("curSlot"));
        pickToCountdown();
        topOut(board(1));
        // A win at level 4 opens the ending (screenState 6) and sets level 5.
        until(() -> number("screenState") == 6, 300);
        assertEquals(5, number("level"));
        int score = number("score");
        // A confirm at stage 4 stays in the ending; at stage 5 it returns to the title, saving the
        // score on top and resetting level and slots.
        until(() -> number("stage") == 4, 120);
        tap(KEY_NUM5);
        assertEquals(6, number("screenState"));
        until(() -> number("stage") == 5, 30);
        tap(KEY_NUM5);
        assertEquals(2, number("screenState"));
        assertEquals(score, ((int[]) get("highScores"))[0]);
        assertEquals(0, number("level"));
        assertFalse(filled[0]);
    }

    @Test
    public void job12BestScoresAreKeptInOrderAndShown() throws Exception {
        // best is the live array, which insertHighScore changes in place.
        int[] best = (int[]) get("highScores");
        // Four scores above the old top push it to last; ties both stay; 100 is below all five and
        // drops out.
        int[] expected = {700000, 600000, 600000, 500000, best[0]};
        for (int score : new int[] {500000, 700000, 600000, 600000, 100}) {
            // The score is set before the match so the quit records it.
            startRoundFromTitle();
            set("score", score);
            pickToMatch();
            quitToTitle();
        }
        assertArrayEquals(expected, best);
        // The record keeps the same order.
        byte[] record = record();
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], recordedScore(record, i));
        }
        // Help page 1 shows the best scores.
        tap(KEY_NUM6);
        assertEquals(1, number("helpPage"));
        int[] pixels = new int[40 * 100];
        // A 40 by 100 pixel area at (95, 50) must hold at least one pixel of colour 0xE0FFE0.
        GameMidlet.screenBuffer.getRGB(pixels, 0, 40, 95, 50, 40, 100);
        boolean drawn = false;
        for (int pixel : pixels) {
            drawn |= (pixel & 0xFFFFFF) == 0xE0FFE0;
        }
        assertTrue(drawn);
        // Back to page 0.
        tap(KEY_NUM4);
    }

    @Test
    public void job13ExitFromTheTitleAndTheMenuEndsTheMidlet() throws Exception {
        // The frame loop runs again, as startApp runs it, and 結束 must end it with the MIDlet.
        Thread loop = new Thread((Runnable) GameMidlet.instance);
        GameMidlet.gameThread = loop;
        loop.start();
        ((GameMidlet) GameMidlet.instance).commandAction(softKey(2), GameMidlet.screen);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse(running());

        // A second start: menu entry 3, reached with 2 from entry 0, also ends the MIDlet.
        start();
        until(() -> number("screenState") == 2, 60);
        taps(KEY_NUM5, KEY_NUM2);
        assertEquals(3, number("selection"));
        // Press and release without tap, so only one frame runs before the check.
        press(KEY_NUM5);
        release(KEY_NUM5);
        frames(1);
        assertFalse(running());
    }

    @Test
    public void job14TheThirdStartShowsTheDownloadPromptAndNoEnds() throws Exception {
        // The third start in this VM.
        start();
        frames(2);
        // startCount reads 2 here, and the download prompt shows instead of loading: screenState
        // -1 and loadProgress 0, with 是 and 否 on the soft keys.
        assertEquals(2, GameScreens.startCount);
        assertEquals(-1, number("screenState"));
        assertEquals(0, field(GameScreens.class, "loadProgress").get(null));
        assertEquals("是", softKey(1).getLabel());
        assertEquals("否", softKey(2).getLabel());
        // 否 ends the MIDlet.
        soft(2);
        assertFalse(running());
    }

    /**
     * Linear search; true on the first equal value.
     */
    static boolean contains(int[] values, int value) {
        for (int each : values) {
            if (each == value) {
                return true;
            }
        }
        return false;
    }
}
