import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One field's rules: chain scoring, garbage, the drop and lock timers, and the computer's choice. */
public class PlayerBoardRulesTest extends GameHarness {
    private static final int SOFT_DROP = 0x8100, TURN_RIGHT = 0x10C20;

    private PlayerBoard board;
    private PlayerBoard opponent;

    @BeforeClass
    public static void loadGame() throws Exception {
        ensureStarted();
        PuyoPuyo2.loadBoardImages(2);
    }

    @Before
    public void twoFields() {
        board = new PlayerBoard((short) 0, (short) 27, 0);
        opponent = new PlayerBoard((short) 90, (short) 27, 1);
        board.opponent = opponent;
        opponent.opponent = board;
        board.reset(0, 0, null);
        opponent.reset(0, 0, new int[] {1, 5000, 390, 8, 4, 0, 0, 0, 0, 0, 0});
    }

    private static void column(PlayerBoard field, int color, int col, int fromRow, int toRow) throws Exception {
        for (int row = fromRow; row <= toRow; row++) {
            grid(field)[col + row * 8][0] = color;
        }
    }

    private static Object call(PlayerBoard field, String name) throws Exception {
        Method method = PlayerBoard.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(field);
    }

    private int value(PlayerBoard field, String name) throws Exception {
        return (Integer) get(field, name);
    }

    /** The bonus one scoring pass gives, from a fresh field laid out by the groups {color, col, from, to}. */
    private int bonus(int chainStreak, int[]... groups) throws Exception {
        twoFields();
        for (int[] group : groups) {
            column(board, group[0], group[1], group[2], group[3]);
        }
        set(board, "chainStreak", chainStreak);
        assertTrue((Boolean) call(board, "scoreChains"));
        return value(board, "bonus");
    }

    @Test
    public void chainsScoreByGroupSizeLinkAndColours() throws Exception {
        assertEquals(40, bonus(0, new int[] {0, 1, 10, 13}));
        assertEquals(50 * 2, bonus(0, new int[] {0, 1, 9, 13}));
        assertEquals(110 * 10, bonus(0, new int[] {0, 1, 3, 13}));
        assertEquals(80 * 3, bonus(0, new int[] {0, 1, 10, 13}, new int[] {1, 2, 10, 13}));
        assertEquals(40 * 8, bonus(1, new int[] {0, 1, 10, 13}));
        assertEquals(40 * 999, bonus(9, new int[] {0, 1, 10, 13}));

        // Garbage beside a clearing group is marked to clear with it but scores nothing.
        assertEquals(40, bonus(0, new int[] {0, 1, 10, 13}, new int[] {5, 2, 13, 13}));
        assertEquals(256, grid(board)[2 + 13 * 8][2]);

        // A field left empty gives the all-clear bonus.
        twoFields();
        assertFalse((Boolean) call(board, "scoreChains"));
        assertEquals(600, value(board, "bonus"));
    }

    private void scoreTurn(int bonus, int dropBonus, int playTime, int pendingDamage) throws Exception {
        twoFields();
        set(board, "state", 4);
        set(board, "timer", 1);
        set(board, "bonus", bonus);
        set(board, "dropBonus", dropBonus);
        set(board, "playTime", playTime);
        set(board, "pendingDamage", pendingDamage);
        board.update(0);
    }

    private static int garbage(PlayerBoard field) throws Exception {
        int count = 0;
        for (int[] cell : grid(field)) {
            count += cell[0] == 5 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void garbageIsSentCancelledAndDroppedAtMostThirtyATurn() throws Exception {
        scoreTurn(400, 20, 0, 0);
        assertEquals(400, board.score);
        assertEquals(10, value(opponent, "pendingDamage"));
        scoreTurn(400, 20, 1100, 0);
        assertEquals(14, value(opponent, "pendingDamage"));
        scoreTurn(400, 20, 100000, 0);
        assertEquals(210, value(opponent, "pendingDamage"));

        scoreTurn(400, 20, 0, 4);
        assertEquals(6, value(opponent, "pendingDamage"));
        assertEquals(0, value(board, "pendingDamage"));
        scoreTurn(400, 20, 0, 15);
        assertEquals(0, value(opponent, "pendingDamage"));
        assertEquals(5, garbage(board));

        // 40 pending: 30 fall as five whole rows, 10 wait for the next turn.
        twoFields();
        board.addPendingDamage(40);
        board.startPlay();
        for (int tick = 0; tick < 60 && value(board, "state") != 2; tick++) {
            board.update(0);
        }
        assertEquals(10, value(board, "pendingDamage"));
        assertEquals(30, garbage(board));
        for (int col = 1; col < 7; col++) {
            assertEquals(5, grid(board)[col + 9 * 8][0]);
        }

        // Fewer than six are scattered, the order going on from one drop to the next.
        twoFields();
        board.addPendingDamage(2);
        board.startPlay();
        board.update(0);
        board.addPendingDamage(1);
        board.startPlay();
        for (int tick = 0; tick < 60 && value(board, "state") != 2; tick++) {
            board.update(0);
        }
        for (int col : new int[] {6, 1, 5}) {
            assertEquals(5, grid(board)[col + 13 * 8][0]);
        }
        assertEquals(-1, grid(board)[2 + 13 * 8][0]);
    }

    private int ticksToLock(int keys) throws Exception {
        twoFields();
        column(board, 5, 3, 3, 13);
        set(board, "state", 1);
        int ticks = 0;
        while (value(board, "state") == 2 || ticks == 0) {
            board.update(keys);
            ticks++;
        }
        return ticks;
    }

    @Test
    public void pairsFallByTheDropIntervalAndLockOnTheTimer() throws Exception {
        int[][] pairs = (int[][]) get(board, "pairs");
        set(board, "state", 1);
        board.update(0);
        assertEquals(3, value(board, "dropInterval"));
        assertEquals(19, pairs[0][1]);
        board.update(0);
        assertEquals(19, pairs[0][1]);
        board.update(0);
        assertEquals(27, pairs[0][1]);
        board.update(0);
        assertEquals(27, pairs[0][1]);
        board.update(SOFT_DROP);
        assertEquals(35, pairs[0][1]);
        assertEquals(2, board.score);

        board.reset(4, 0, null);
        set(board, "state", 1);
        board.update(0);
        assertEquals(5, value(board, "dropInterval"));
        board.reset(0, 0, null);
        set(board, "pieceCount", 1000);
        set(board, "state", 1);
        board.update(0);
        assertEquals(2, value(board, "dropInterval"));

        // A key held as the pair comes in moves it once in that tick.
        board.reset(0, 0, null);
        set(board, "state", 1);
        board.update(0x2000);
        assertEquals(18, pairs[0][1]);

        // A grounded pair locks when its timer of 32 runs out; a soft drop cuts it to 16.
        assertEquals(32, ticksToLock(0));
        assertEquals(16, ticksToLock(SOFT_DROP));
    }

    @Test
    public void winBonusFallsWithPlayTimeAndAKeySkipsItsCount() throws Exception {
        set(board, "playTime", 50 * 1000 / 30 + 1);
        board.win();
        for (int tick = 0; tick < 40; tick++) {
            assertTrue(board.update(0));
        }
        assertEquals(6500, value(board, "multiplier"));
        board.update(TURN_RIGHT);
        assertEquals(6500, board.score);
        assertFalse(board.update(0));
    }

    @Test
    public void computerJoinsItsColoursThreeAndKeepsToReachableColumns() throws Exception {
        // A three of the pair's colour in column 6 draws a pair of that colour to it or beside it.
        column(opponent, 2, 6, 11, 13);
        call(opponent, "scoreChains");
        set(opponent, "pairs", new int[][] {{2, 19}, {2, 11}});
        call(opponent, "chooseBestMove");
        assertTrue(value(opponent, "targetColumn") >= 5);

        // A column with fewer than two free rows cuts off itself and all beyond it.
        twoFields();
        column(opponent, 5, 2, 2, 13);
        column(opponent, 5, 4, 2, 13);
        call(opponent, "chooseBestMove");
        assertEquals(3, value(opponent, "targetColumn"));

        // Column 3 needs four free rows; with no placement left the last target is kept.
        column(opponent, 5, 3, 4, 13);
        set(opponent, "targetColumn", 6);
        set(opponent, "rotationPending", 2);
        call(opponent, "chooseBestMove");
        assertEquals(6, value(opponent, "targetColumn"));
        assertEquals(2, value(opponent, "rotationPending"));
    }
}
