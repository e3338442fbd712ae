/*
 * Runs one player's field for a falling-pair matching game on a 15×8 cell grid whose outer ring is
 * border, for player 0 driven by the caller's key bits or for player 1 driven by its own move
 * search. update advances a state machine once per tick: spawn a pair, move it until it has sat
 * grounded long enough, let cells fall one row per tick, find same-colour groups of four or more,
 * animate and clear them, and repeat as a chain. After the chain, the turn's bonus becomes damage
 * that first cancels this board's queued damage and then goes to opponent, and queued garbage is
 * dropped before the next spawn. paint redraws only cells whose redraw flag is set, plus the
 * score, the preview pairs and the damage bar, which read the same fields update writes. For
 * player 1, chooseBestMove scores columns and rotations at each spawn, and computeInput turns that
 * choice into key bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerBoard {
	public int player;
	public boolean hidden;
	public int level;
	public int score;
	/**
	 * Ten per cell in scoring groups from the latest scoreChains pass; while non-zero, paint shows
	 * points and multiplier in place of the score.
	 */
	private int points;
	private int multiplier;
	private int bonus;
	/**
	 * Two per airborne tick of the down key in the current turn; it adds to bonus when damage is
	 * worked out, and spawnPair resets it.
	 */
	private int dropBonus;
	/**
	 * Damage queued against this board; paint draws it as the damage bar, and this board's own
	 * damage cancels it before any goes to opponent.
	 */
	private int pendingDamage;
	private int pendingGarbage;
	/**
	 * Persists across turns, so part-rows of garbage carry on through garbageColumnOrder where the
	 * last drop stopped.
	 */
	private int garbageIndex;
	private static final int[] garbageColumnOrder = { 6, 1, 5, 2, 4, 3 };
	private int chainStreak;
	/**
	 * Slot per group size: sizes 5 to 10 use slots 0 to 5 and 11 or more use slot 6.
	 */
	private int[] chainCounts = new int[7];
	private boolean[] colorCleared = new boolean[5];
	private int pieceCount;
	/**
	 * Ticks per one-row fall of the airborne pair; dropCountdown counts them down.
	 */
	private int dropInterval;
	private int dropCountdown;
	private int pairIndex;
	/**
	 * Counts the computer's wait before dropping; -1 means hold the down key from now on.
	 */
	private int randomCounter;
	private int[] nextPair = new int[2];
	private int[] afterNextPair = new int[2];
	/**
	 * pairs[i][0] is a colour and pairs[i][1] a grid index; entry 0 is the pivot that rotation
	 * turns around.
	 */
	private int[][] pairs = new int[2][2];
	/**
	 * Index into neighborOffsets giving the second cell's place relative to the pivot.
	 */
	private int rotation;
	// Cell layout: [0] colour (-1 empty, -2 border, 5 garbage), [1] redraw flag,
	// [2] connected group size, [3] sprite frame, [4] landing bounce timer
	private int[][] grid = new int[120][5];
	/**
	 * Several roles: counts 8 down to 0 while the pair is grounded, counts up to 18 during a clear
	 * animation, and holds the score base during the win tally.
	 */
	private int lockTimer;
	private int timer;
	private int playTime;
	private int bestScore;
	private int rotationPending;
	private int targetColumn;
	private int state;
	/**
	 * Indexed by player; 1 means the field is empty and the banner is shown, 2 asks paint for a
	 * full redraw.
	 */
	private int[] allClear = new int[2];
	private final int STATE_SPAWN = 1, STATE_FALLING = 2, STATE_SETTLING = 3, STATE_SCORING_DELAY = 4, STATE_CLEARING = 5, STATE_TAKE_GARBAGE = 6, STATE_DROP_GARBAGE = 7, STATE_ROUND_OUT = 8, STATE_WIN_BONUS = 9;
	/**
	 * Rotation r puts the first cell in placementScores slot col*2 + pivotSlotOffset[r] and the
	 * second in col*2 + partnerSlotOffset[r]. Slot col*2 is a column's landing cell and col*2+1 the
	 * cell above it, so the second cell goes on top, right, below and left for r = 0 to 3.
	 */
	private static final int[] pivotSlotOffset = { 0, 0, 1, 0 }, partnerSlotOffset = { 1, 2, 0, -2 };
	/**
	 * Null for player 0; for player 1, [0] is the random range, [1] a bonus for making four, [2]
	 * the drop threshold, [3] the landing-row weight, [4] the rotation count tried, and [5] to
	 * [10] per-column bias.
	 */
	private int[] settings;
	private int[][] placementScores = new int[2][16];
	/**
	 * Landing row per column, 0 when row 1 is blocked and 13 when the column is empty; slots 0 and
	 * 7 stay 0.
	 */
	private int[] columnHeights = new int[8];
	private int[] effectTimer = new int[2];
	public PlayerBoard opponent;
	private short originX;
	private short originY;
	private short nextPreviewX;
	private short nextPreviewY;
	private short afterPreviewX;
	private short afterPreviewY;
	private Image barImage;
	/**
	 * dirty[0] is the score line, dirty[1] the damage bar and dirty[2] the preview pairs.
	 */
	private boolean[] dirty = new boolean[3];
	/**
	 * With a row stride of 8 these step up, right, down and left.
	 */
	private static final int[] neighborOffsets = { -8, 1, 8, -1 };

	/**
	 * The player argument only sets preview positions, mirrored for each side; the player field is
	 * set later by reset.
	 */
	public PlayerBoard(short originX, short originY, int player) {
		barImage = Image.createImage(60, 10);
		this.originX = originX;
		this.originY = originY;
		nextPreviewX = player == 0 ? (short) (this.originX + 60 + 10) : (short) (this.originX - 20);
		nextPreviewY = player == 0 ? (short) (this.originY + 10) : (short) (this.originY + 61);
		afterPreviewX = player == 0 ? (short) (this.originX + 60 + 20) : (short) (this.originX - 30);
		afterPreviewY = player == 0 ? (short) (this.originY + 20) : (short) (this.originY + 71);
	}

	public void addPendingDamage(int damage) {
		if (damage > 0) {
			pendingDamage += damage;
			dirty[1] = true;
		}
	}

	private void addScore(int points) {
		score += points;
		// Caps the score so it stays within nine digits.
		if (score > 999999999) {
			score = 999999999;
		}
		dirty[0] = true;
	}

	/**
	 * Counts groups, then scores every cell in a group of four or more in rows 2 to 13, adds the
	 * all-clear bonus, and returns whether anything scores. Example: one lone four-cell group as
	 * the first link gives points 40, multiplier 1 and bonus 40.
	 */
	private boolean scoreChains() {
		boolean scored = false;
		// Index 9 is row 1, column 1; adding 2 after each row skips the right border and the next
		// row's left border.
		int cellIndex = 9;
		for (int row = 1; row < 14; row++) {
			for (int col = 1; col < 7; col++) {
				grid[cellIndex++][2] = 0;
			}
			cellIndex += 2;
		}
		int index = 9;
		for (int row = 1; row < 14; row++) {
			for (int col = 1; col < 7; col++) {
				int[] cell = grid[index];
				int color = cell[0];
				// Only colours 0 to 4 join groups, so garbage (5), empty cells and border are
				// skipped.
				if (color >= 0 && color < 5) {
					int neighborBits = 0;
					for (int dir = 0; dir < 4; dir++) {
						// Subtracting the offset tests below, left, above and right for bits 0 to
						// 3; the mask becomes the sprite frame that joins like neighbours.
						if (grid[index - neighborOffsets[dir]][0] == color) {
							neighborBits |= 1 << dir;
						}
					}
					if (neighborBits != cell[3]) {
						cell[3] = neighborBits;
						cell[1] = 1;
					}
					// After every cell of a group has been passed here, each holds the group's
					// size in [2].
					markConnected(index, cell[2]);
				}
				index++;
			}
			index += 2;
		}
		for (int slot = 0; slot < 7; slot++) {
			chainCounts[slot] = 0;
		}
		for (int color = 0; color < 5; color++) {
			colorCleared[color] = false;
		}
		allClear[player] = 0;
		points = 0;
		multiplier = 0;
		int currentIndex = 17;
		for (int row = 2; row < 14; row++) {
			for (int col = 1; col < 7; col++) {
				int[] cell = grid[currentIndex];
				int count = cell[2];
				// 256 marks garbage next to a clearing group: it stays out of scoring, but
				// advanceClear still clears it.
				if (count >= 4 && count < 256) {
					scored = true;
					points += 10;
					if (count >= 5) {
						// For a lone group of 5, the first cell scanned finds slot 0 at zero, adds
						// 2 to multiplier and stores 5; the other four cells each take one off
						// instead of adding.
						int chainSlot = count < 11 ? count - 5 : 6;
						if (chainCounts[chainSlot] > 0) {
							chainCounts[chainSlot]--;
						} else {
							multiplier += chainSlot < 6 ? chainSlot + 2 : 10;
							chainCounts[chainSlot] += count;
						}
					}
					colorCleared[cell[0]] = true;
					// Garbage touching a scoring cell is flagged so it clears with the group.
					for (int dir = 0; dir < 4; dir++) {
						cell = grid[currentIndex + neighborOffsets[dir]];
						if (cell[0] == 5) {
							cell[2] = 256;
						}
					}
				}
				// Any occupied cell seen sets allClear to 2. If none is seen, allClear becomes 1,
				// which paint draws, and 600 goes to bonus.
				if (allClear[player] == 0 && cell[0] != -1) {
					allClear[player] = 2;
				}
				currentIndex++;
			}
			currentIndex += 2;
		}
		if (allClear[player] == 0) {
			allClear[player] = 1;
			bonus += 600;
		} else if (allClear[player] == 2) {
			allClear[player] = 0;
		}
		if (!scored) {
			return false;
		}
		// chainStreak counts earlier links in this chain: 1 adds 8, 2 adds 16, and 9 or more adds
		// 999.
		if (chainStreak > 0) {
			multiplier += chainStreak >= 9 ? 999 : 1 << chainStreak + 2;
		}
		// Shifts once per colour cleared, so two colours give 4 and add 3, three colours give 8
		// and add 6, and five give 32 and add 24.
		int colorBits = 1;
		for (int color = 0; color < 5; color++) {
			if (colorCleared[color]) {
				colorBits <<= 1;
			}
		}
		if (colorBits > 2) {
			multiplier += (colorBits >> 2) * 3;
		} else if (multiplier == 0) {
			multiplier = 1;
		}
		dirty[0] = true;
		bonus += points * multiplier;
		return true;
	}

	/**
	 * Raises the cell's count and floods through same-colour neighbours whose count is still at
	 * most value. Each group cell is called once with the shared count, so a group of n cells ends
	 * with n in every cell.
	 */
	private void markConnected(int cellIndex, int value) {
		grid[cellIndex][2]++;
		int color = grid[cellIndex][0];
		for (int dir = 0; dir < 4; dir++) {
			int neighborIndex = cellIndex + neighborOffsets[dir];
			if (grid[neighborIndex][0] == color && grid[neighborIndex][2] <= value) {
				markConnected(neighborIndex, value);
			}
		}
	}

	/**
	 * Empties the cell and resets its sprite frame, group count and bounce timer, with the redraw
	 * flag set.
	 */
	private void clearCell(int[] cell) {
		cell[0] = -1;
		cell[1] = 1;
		cell[2] = 0;
		cell[3] = 0;
		cell[4] = 0;
	}

	/**
	 * Moves, rotates and lets fall the active pair by one tick's keys. Bits 0x2010 move left and
	 * 0x4040 move right; 0x10c20 and 0x1005 rotate, and 0x8100 speeds the fall.
	 */
	private void movePair(int keys) {
		int index = pairs[0][1];
		int index2 = pairs[1][1];
		// The pair's own cells are emptied first, so the checks below don't hit the pair itself.
		clearCell(grid[index]);
		clearCell(grid[index2]);
		if ((keys & 0x2010) != 0) {
			if (grid[index - 1][0] == -1 && grid[index2 - 1][0] == -1) {
				index--;
				index2--;
			} else if ((keys & 0x1005) != 0 && grid[index + 8][0] != -1 && grid[index - 1][0] != -1 && grid[index2 - 1][0] == -1 && grid[index - 2][0] == -1 && grid[index2 - 2][0] == -1) {
				index -= 2;
				index2 -= 2;
			} else {
				// Failing to move sets targetColumn to the current column, so computeInput stops
				// asking for moves.
				targetColumn = pairs[0][1] % 8;
			}
		} else if ((keys & 0x4040) != 0) {
			if (grid[index + 1][0] == -1 && grid[index2 + 1][0] == -1) {
				index++;
				index2++;
			} else if ((keys & 0x10c20) != 0 && grid[index + 8][0] != -1 && grid[index + 1][0] != -1 && grid[index2 + 1][0] == -1 && grid[index + 2][0] == -1 && grid[index2 + 2][0] == -1) {
				index += 2;
				index2 += 2;
			} else {
				targetColumn = pairs[0][1] % 8;
			}
		}
		int rotateDir = 0;
		if ((keys & 0x10c20) != 0) {
			// The turn direction flips for player 1 and when flags[0] is set.
			rotateDir = !PuyoPuyo2.flags[0] && player != 1 ? 3 : 1;
		} else if ((keys & 0x1005) != 0) {
			rotateDir = !PuyoPuyo2.flags[0] && player != 1 ? 1 : 3;
		}
		if (rotateDir != 0) {
			// Stepping by 3 under & 3 is one step the other way.
			rotation = rotation + rotateDir & 3;
			index2 = index + neighborOffsets[rotation];
			// When the new spot is taken, the pivot shifts away from it into the opposite cell,
			// and the second cell takes the pivot's old place. If that side is also blocked, the
			// pair turns one more step.
			if (grid[index2][0] != -1) {
				if (grid[index - neighborOffsets[rotation]][0] != -1) {
					rotation = rotation + rotateDir & 3;
					rotationPending = rotationPending + rotateDir & 3;
				}
				index2 = index;
				index -= neighborOffsets[rotation];
			}
		}
		// The pair is airborne only when the cells under both halves are empty.
		if (grid[index + 8][0] == -1 && grid[index2 + 8][0] == -1) {
			if ((keys & 0x8100) != 0) {
				// Setting the countdown to 1 makes the pair drop a row on this tick.
				if (dropCountdown > 1) {
					dropCountdown = 1;
				}
				dropBonus += 2;
				addScore(2);
			}
			lockTimer = 8;
			if (--dropCountdown == 0) {
				index += 8;
				index2 += 8;
				dropCountdown = dropInterval;
			}
		} else {
			// Grounded, lockTimer counts down to 0.
			if (lockTimer > 0) {
				lockTimer--;
			}
			// Holding down while grounded caps the remaining time at 16 of the 32 ticks that
			// spawnPair grants.
			if ((keys & 0x8100) != 0 && timer > 16) {
				timer = 16;
			}
			timer--;
		}
		pairs[0][1] = index;
		pairs[1][1] = index2;
		setCell(pairs[0][0], grid[index]);
		setCell(pairs[1][0], grid[index2]);
		// Only lockTimer values 7, 6, 3 and 2 have bit 1 set: 7 and 6 give squash frame 18 and 3
		// and 2 give frame 17, applied to a landed cell and to a cell stacked on it.
		if ((lockTimer & 2) != 0) {
			int jelly = lockTimer >> 1 == 3 ? 18 : 17;
			if (grid[index + 8][0] != -1) {
				grid[index][3] = jelly;
				if (index2 == index - 8) {
					grid[index2][3] = jelly;
				}
			}
			if (grid[index2 + 8][0] != -1) {
				grid[index2][3] = jelly;
				if (index == index2 - 8) {
					grid[index][3] = jelly;
				}
			}
		}
	}

	/**
	 * True for a filled cell (including border or garbage) whose colour is not the given one.
	 */
	private boolean isOccupiedByOther(int color, int cellIndex) {
		return grid[cellIndex][0] != -1 && grid[cellIndex][0] != color;
	}

	/**
	 * Draws rows 2 to 13, with row 1 never shown, then the game-over or win text, the previews,
	 * the score and the damage bar. forceDirty redraws everything.
	 */
	public void paint(boolean forceDirty) {
		if (allClear[player] == 1) {
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[0], originX + 5, originY + 38, 0, 0, 0);
		} else if (allClear[player] == 2) {
			forceDirty = true;
			allClear[player] = 0;
		}
		if (effectTimer[player] == 0) {
			forceDirty = true;
			// Dropping to -1 makes the forced redraw after the effect ends happen only once.
			effectTimer[player]--;
		}
		if (forceDirty) {
			// Marks rows 2 to 14, including the bottom border row that is shown during the
			// round-out slide.
			int index = 17;
			for (int row = 13; row > 0; row--) {
				for (int col = 6; col > 0; col--) {
					grid[index++][1] = 1;
				}
				index += 2;
			}
			for (int fi = 0; fi < 3; fi++) {
				dirty[fi] = true;
			}
		}
		int index = 17;
		// From timer 12 in the round-out, row 14 is emptied and shown, so the stack can be seen
		// sliding down.
		int rows = state == STATE_ROUND_OUT && timer >= 12 ? 13 : 12;
		short y = (short) (originY - 2);
		while (rows > 0) {
			int cols = 6;
			short x = originX;
			while (cols > 0) {
				int frame = 0;
				int[] cell = grid[index++];
				if (cell[1] != 0) {
					int color;
					int sheet;
					if ((color = cell[0]) != -1 && !hidden) {
						if (color < 5) {
							frame = cell[3];
							sheet = 3 + color;
							// Cells in a clearing group blink on even lockTimer values, and
							// coloured ones switch to frame 16 from lockTimer 11.
							if (cell[2] >= 4) {
								if (lockTimer >= 11) {
									frame = 16;
								} else if ((lockTimer & 1) == 0) {
									sheet = 0;
								}
							}
						} else if (cell[2] >= 4 && (lockTimer & 1) == 0) {
							sheet = 0;
						} else {
							sheet = 1;
							frame = 1;
						}
					} else {
						sheet = 0;
					}
					PuyoPuyo2.graphics.setColor(0);
					PuyoPuyo2.graphics.fillRect(x, y, 10, 10);
					if (sheet != 0) {
						PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[sheet], x, y, 10, 10, frame);
					}
					cell[1] = 0;
				}
				// rows counts down from 12, so this is field row 4. A cell there ends the allClear
				// == 1 display.
				if (rows == 10 && allClear[player] == 1 && cell[0] != -1) {
					allClear[player] = 2;
				}
				cols--;
				x += 10;
			}
			index += 2;
			rows--;
			y += 10;
		}
		// Set to 14 when own damage cancels queued damage, this alternates sheets 8 and 9 each
		// paint.
		if (effectTimer[player] > 0) {
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[8 + (effectTimer[player] % 2 == 0 ? 0 : 1)], originX + 3, originY - 3, 0, 0, 0);
			effectTimer[player]--;
		}
		switch (state) {
		case STATE_ROUND_OUT:
			// Each paint in this state after timer 40 hands the final total to PuyoPuyo2.addScore.
			if (timer >= 40 && opponent.player == 1) {
				PuyoPuyo2.drawText("GAME", originX + 15, originY + 40, 0, 0);
				PuyoPuyo2.drawText("OVER", originX + 20, originY + 54, 0, 0);
				PuyoPuyo2.addScore(score + bonus, false);
			}
			break;
		case STATE_WIN_BONUS:
			if (player == 0 && timer > 40) {
				PuyoPuyo2.graphics.setColor(0);
				PuyoPuyo2.graphics.fillRect(originX, originY, 60, 118);
				PuyoPuyo2.drawText("YOU WIN", originX + 7, originY + 20, 0, 0);
				PuyoPuyo2.drawText("PLAY TIME", originX + 3, originY + 41, 27, 0);
				PuyoPuyo2.drawNumber(playTime, originX + 40, originY + 52, 0);
				PuyoPuyo2.drawText("SEC", originX + 40, originY + 55, 27, 0);
				PuyoPuyo2.drawText("BONUS", originX + 12, originY + 70, 27, 0);
				PuyoPuyo2.drawNumber(bonus, originX + 40, originY + 81, 0);
				PuyoPuyo2.drawText("PTS", originX + 40, originY + 84, 27, 0);
				PuyoPuyo2.addScore(score + bonus, true);
			}
			break;
		default:
			break;
		}
		if (dirty[2]) {
			PuyoPuyo2.graphics.setColor(0);
			if (player == 0) {
				PuyoPuyo2.graphics.fillRect(60, 0, 30, 75);
			} else {
				PuyoPuyo2.graphics.fillRect(60, 75, 30, 75);
			}
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[3 + nextPair[1]], nextPreviewX, nextPreviewY, 10, 10, 0);
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[3 + nextPair[0]], nextPreviewX, nextPreviewY + 10, 10, 10, 0);
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[3 + afterNextPair[1]], afterPreviewX, afterPreviewY, 10, 10, 0);
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[3 + afterNextPair[0]], afterPreviewX, afterPreviewY + 10, 10, 10, 0);
			PuyoPuyo2.graphics.drawImage(PuyoPuyo2.overlayImage, 60, 0, Graphics.TOP | Graphics.LEFT);
			PuyoPuyo2.drawText("NEXT", 60 + 1, 75, 0, 2);
			dirty[2] = false;
			if (player == 0) {
				PuyoPuyo2.setScore(score);
			}
		}
		if (dirty[0]) {
			short scoreX = originX;
			short scoreY = (short) (originY - 24);
			PuyoPuyo2.graphics.setColor(0);
			PuyoPuyo2.graphics.fillRect(scoreX + 5, scoreY, 50, 10);
			short chainX = (short) (scoreX + 59);
			// The score is shown unless a scoring pass has set points; the return value of
			// drawNumber places the next item to its left.
			if (points == 0) {
				PuyoPuyo2.drawNumber(score, chainX - 4, scoreY, player == 0 ? 0 : 1);
			} else {
				if (multiplier > 1) {
					chainX = (short) (PuyoPuyo2.drawNumber(multiplier, chainX - 4, scoreY, player == 0 ? 0 : 1) - 6);
					PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.letterImages[player == 0 ? 0 : 1], chainX - 4, scoreY - 2, 10, 10, 36);
					chainX -= 2;
				}
				PuyoPuyo2.drawNumber(points, chainX - 4, scoreY, player == 0 ? 0 : 1);
			}
			dirty[0] = false;
		}
		// Splits pendingDamage into icons by size. For example, 45 gives 30, 6, 6, 1, 1 and 1 at x
		// offsets 0, 9, 18, 27, 34 and 41. The bar is rebuilt on every paint and stops before x
		// passes originX + 50.
		int damage = pendingDamage;
		short x = originX;
		short barY = (short) (originY - 12);
		clearDamageBar();
		int step;
		for (; damage > 0 && x < originX + 60 - 10; x += step) {
			int sheet;
			int frame;
			if (damage >= 400) {
				sheet = 2;
				frame = 3;
				step = 9;
				damage -= 400;
			} else if (damage >= 300) {
				sheet = 2;
				frame = 2;
				step = 9;
				damage -= 300;
			} else if (damage >= 200) {
				sheet = 2;
				frame = 1;
				step = 9;
				damage -= 200;
			} else if (damage >= 30) {
				sheet = 2;
				frame = 0;
				step = 9;
				damage -= 30;
			} else if (damage >= 6) {
				sheet = 1;
				frame = 1;
				step = 9;
				damage -= 6;
			} else {
				sheet = 1;
				frame = 0;
				step = 7;
				damage--;
			}
			PuyoPuyo2.drawSpriteFrame(PuyoPuyo2.boardImages[sheet], x, barY, 10, 10, frame);
		}
		dirty[1] = false;
	}

	/**
	 * Drawing bgImage at y -15 puts its row 15 at the top of the 60×10 strip, which then covers
	 * the bar area on screen.
	 */
	public void clearDamageBar() {
		barImage.getGraphics().drawImage(PuyoPuyo2.bgImage, 0, -15, Graphics.TOP | Graphics.LEFT);
		PuyoPuyo2.graphics.drawImage(barImage, originX, 15, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each call is one frame of the clear animation: cells marked as clearing are redrawn up to
	 * frame 11 for blinking and emptied at frame 18. Returns true while frames remain.
	 */
	private boolean advanceClear() {
		lockTimer++;
		int index = 17;
		for (int row = 2; row < 14; row++) {
			for (int col = 1; col < 7; col++) {
				int[] cell = grid[index++];
				if (cell[2] >= 4) {
					if (lockTimer == 18) {
						clearCell(cell);
					} else if (lockTimer <= 11) {
						cell[1] = 1;
					}
				}
			}
			index += 2;
		}
		return lockTimer < 18;
	}

	/**
	 * Scans from the bottom row up, so each filled cell falls at most one row per call. That gives
	 * a one-row-per-tick fall, which the bounce timers also ride on.
	 */
	private boolean applyGravity() {
		boolean changed = false;
		for (int row = 13; row > 0; row--) {
			int col = 1;
			int index = 1 + row * 8;
			while (col < 7) {
				int[] cell = grid[index];
				int color;
				if ((color = cell[0]) >= 0) {
					// Row 13 sits on border (-2), never -1, so it stops falls without a separate
					// bounds check.
					if (grid[index + 8][0] == -1) {
						setCell(color, grid[index + 8]);
						clearCell(cell);
						// index + 16 is below the cell's new spot; landing there starts an 8-tick
						// bounce.
						if (grid[index + 16][0] != -1) {
							grid[index + 8][4] = 8;
						}
						changed = true;
					} else {
						int timer;
						if ((timer = cell[4]) > 0) {
							timer--;
							cell[4] = timer;
							// Odd timer values set the frame: 7 gives 18, 5 gives 0, 3 gives 17
							// and 1 gives 0.
							if (color < 5 && (timer & 1) == 1) {
								cell[3] = (timer & 2) == 0 ? 0 : timer == 7 ? 18 : 17;
								cell[1] = 1;
							}
							changed = true;
						}
					}
				}
				col++;
				index++;
			}
		}
		return changed;
	}

	/**
	 * Places up to one row of garbage in row 1 and lets everything fall one step; DROP_GARBAGE
	 * calls it each tick, so a 30-piece load comes in as five rows.
	 */
	private boolean dropGarbage() {
		if (pendingGarbage >= 6) {
			for (int index = 9; index < 15; index++) {
				// Row 1 is never painted, so no redraw flag is needed until gravity moves these
				// cells.
				grid[index][0] = 5;
			}
			pendingGarbage -= 6;
		} else {
			for (int n = 0; n < pendingGarbage; n++) {
				// Example: 3 pieces with garbageIndex 0 go in columns 6, 1 and 5, and garbageIndex
				// ends at 3.
				grid[garbageColumnOrder[garbageIndex] + 8][0] = 5;
				garbageIndex = (garbageIndex + 1) % 6;
			}
			pendingGarbage = 0;
		}
		return applyGravity();
	}

	/**
	 * Key bits for player 1: steer toward targetColumn and use up rotationPending, then wait a
	 * random delay before holding down.
	 */
	private int computeInput() {
		int keys = 0;
		int column = pairs[0][1] % 8;
		if (column < targetColumn) {
			keys |= 0x4040;
		} else if (column > targetColumn) {
			keys |= 0x2010;
		}
		if (rotationPending > 0) {
			// Pending 1 or 2 rotations use the key that turns player 1 one step forward; pending 3
			// is one step back.
			if (rotationPending < 3) {
				rotationPending--;
				keys |= 0x10c20;
			} else {
				rotationPending = 0;
				keys |= 0x1005;
			}
		}
		if (keys == 0) {
			if (randomCounter < 0) {
				return 0x8100;
			}
			// randomCounter grows each idle tick, and a higher bestScore shortens the wait before
			// the drop.
			if (GameMidlet.randomInt(++randomCounter) + (bestScore >> 4) >= settings[2] + (level << 1)) {
				randomCounter = -1;
			}
		}
		return keys;
	}

	/**
	 * A null settings makes this board player 0; any settings array makes it the
	 * computer-controlled player 1.
	 */
	public void reset(int level, int score, int[] settings) {
		int index = 0;
		this.settings = settings;
		player = settings == null ? 0 : 1;
		this.level = level;
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 8; col++) {
				int[] cell = grid[index++];
				// Columns 0 and 7 and rows 0 and 14 are border (-2); the rest is cleared.
				if (col <= 0 || col >= 7 || row <= 0 || row >= 14) {
					cell[0] = -2;
				} else {
					clearCell(cell);
				}
			}
		}
		this.score = score;
		points = 0;
		// Fills a preview pair and passes the returned index on to draw the next one.
		pairIndex = PuyoPuyo2.nextRandom(0, nextPair);
		pairIndex = PuyoPuyo2.nextRandom(pairIndex, afterNextPair);
		pendingDamage = 0;
		pendingGarbage = 0;
		garbageIndex = 0;
		pieceCount = 1;
		playTime = 0;
		// State 0 matches no case, so update does nothing until startPlay or win.
		state = 0;
		hidden = false;
		allClear[0] = 0;
		allClear[1] = 0;
	}

	/**
	 * The pivot starts at index 19 (row 2, column 3) with its partner above at 11, which is
	 * rotation 0.
	 */
	private void spawnPair() {
		for (int i = 0; i < 2; i++) {
			pairs[i][0] = nextPair[i];
			pairs[i][1] = 19 - i * 8;
		}
		rotation = 0;
		nextPair[0] = afterNextPair[0];
		nextPair[1] = afterNextPair[1];
		pairIndex = PuyoPuyo2.nextRandom(pairIndex, afterNextPair);
		dirty[2] = true;
		// Example: level 0 at piece 1 gives (8 + 256) / 68 = 3 ticks per row, and by piece 100 it
		// is 1056 / 464 = 2.
		dropInterval = (pieceCount * (level + 8) + (level * 2 + 16) * (16 + level)) / (pieceCount * 4 + (16 + level) * 4);
		pieceCount++;
		dropCountdown = dropInterval;
		timer = 32;
		lockTimer = 8;
		dropBonus = 0;
		bonus = 0;
		if (player == 1) {
			chooseBestMove();
		}
	}

	/**
	 * Runs one tick of the state machine. Returns false on the tick the spawn cell is blocked and
	 * when the round-out or win tally ends, and true otherwise.
	 */
	public boolean update(int keys) {
		int lastState;
		if (state < STATE_ROUND_OUT) {
			playTime++;
		}
		if (player == 1) {
			keys = computeInput();
		}
		// The loop reruns the switch whenever a pass changes state, so several steps can finish in
		// one tick, and break acts as continue after a change.
		do {
			lastState = state;
			switch (state) {
			case STATE_SPAWN:
				// A filled spawn cell ends the round.
				if (grid[19][0] == -1) {
					spawnPair();
					// The new state holds, so the loop doesn't run the new pair's move again.
					lastState = state = STATE_FALLING;
				} else {
					state = STATE_ROUND_OUT;
					timer = 0;
					return false;
				}
				// fall through: the new pair moves once in the same tick
			case STATE_FALLING:
				movePair(keys);
				// timer falls only while grounded, so the pair locks once it has sat grounded for
				// its allotted ticks.
				if (timer > 0) {
					break;
				}
				state = STATE_SETTLING;
				chainStreak = 0;
				// fall through
			case STATE_SETTLING:
				// Each gravity step takes a whole tick.
				if (applyGravity()) {
					return true;
				}
				if (scoreChains()) {
					state = STATE_CLEARING;
					lockTimer = 0;
					chainStreak++;
					break;
				}
				state = STATE_SCORING_DELAY;
				timer = 5;
				// fall through
			case STATE_SCORING_DELAY:
				// The reentry of the loop in the same tick already takes timer from 5 to 3.
				if (--timer <= 0) {
					addScore(bonus);
					int pointsPerDamage;
					int dropSpeed;
					// Example: playTime 2200 gives 66000 / 1000 / 32 = 2, so dropSpeed is 16.
					switch (playTime * 30 / 1000 / 32) {
					case 0:
						dropSpeed = 32;
						break;
					case 1:
						dropSpeed = 24;
						break;
					case 2:
						dropSpeed = 16;
						break;
					case 3:
						dropSpeed = 12;
						break;
					case 4:
						dropSpeed = 8;
						break;
					case 5:
						dropSpeed = 6;
						break;
					case 6:
						dropSpeed = 4;
						break;
					case 7:
						dropSpeed = 3;
						break;
					default:
						dropSpeed = 2;
					}
					// A dropSpeed of 32 gives 40 points per damage, 16 gives 20 and 2 gives 2, so
					// the same score sends more damage later in the round.
					pointsPerDamage = 40 * (dropSpeed * 100 / 32) / 100;
					if (pendingDamage == 0) {
						opponent.addPendingDamage((bonus + dropBonus) / pointsPerDamage);
					} else {
						// Damage first cancels this board's queue; only the excess reaches
						// opponent.
						if ((bonus + dropBonus) / pointsPerDamage > 0) {
							effectTimer[player] = 14;
						}
						if (pendingDamage - (bonus + dropBonus) / pointsPerDamage < 0) {
							opponent.addPendingDamage((bonus + dropBonus) / pointsPerDamage - pendingDamage);
							pendingDamage = 0;
						} else {
							pendingDamage -= (bonus + dropBonus) / pointsPerDamage;
						}
					}
					state = STATE_TAKE_GARBAGE;
				}
				break;
			case STATE_CLEARING:
				if (advanceClear()) {
					return true;
				}
				state = STATE_SETTLING;
				continue;
			case STATE_TAKE_GARBAGE:
				// At most 30 garbage pieces, five rows, fall per turn; the rest stays queued.
				pendingGarbage = pendingDamage < 30 ? pendingDamage : 30;
				pendingDamage -= pendingGarbage;
				dirty[1] = true;
				points = 0;
				dirty[0] = true;
				state = STATE_DROP_GARBAGE;
				// fall through
			case STATE_DROP_GARBAGE:
				clearDamageBar();
				if (dropGarbage()) {
					return true;
				}
				state = STATE_SPAWN;
				break;
			case STATE_ROUND_OUT:
				// timer 12 empties the bottom border row, then columns slide down one row per
				// tick: column 3 from timer 16, 2 and 4 from 17, 1 and 5 from 18, and 6 from 19.
				if (++timer > 40) {
					return false;
				}
				if (timer == 12) {
					for (int col = 1; col < 7; col++) {
						clearCell(grid[col + 112]);
					}
				}
				for (int col = 1; col < 7; col++) {
					if (timer > col + 12 && timer > 18 - col) {
						int index = col + 112;
						for (int row = 14; row > 1; row--) {
							setCell(grid[index - 8][0], grid[index]);
							index -= 8;
						}
						grid[col + 8][0] = -1;
					}
				}
				break;
			case STATE_WIN_BONUS:
				timer++;
				if (timer == 40) {
					points = 0;
					// From here playTime is in the units drawn as SEC. Example: 50 gives a bonus
					// of 21500 - 15000 = 6500.
					playTime = playTime * 30 / 1000;
					if (playTime <= 40) {
						bonus = 29500 - 500 * playTime;
					} else if (playTime <= 60) {
						bonus = 21500 - 300 * playTime;
					} else if (playTime <= 90) {
						bonus = 9500 - 100 * playTime;
					} else if (playTime <= 140) {
						bonus = 1400 - 10 * playTime;
					} else {
						bonus = 0;
					}
					// lockTimer and multiplier hold the score base and the full bonus for the
					// tally below.
					lockTimer = score;
					multiplier = bonus;
					int index = 17;
					for (int row = 2; row < 14; row++) {
						for (int col = 1; col < 7; col++) {
							clearCell(grid[index++]);
						}
						index += 2;
					}
				} else if (timer > 40) {
					if (timer > 206) {
						return false;
					}
					// These keys skip to timer 206, where phase is 64 and the whole bonus is added
					// at once.
					if ((keys & 0x10c21) != 0) {
						timer = 206;
					}
					int phase = timer < 104 ? timer - 40 : 64;
					if (player == 0 && phase > 32) {
						// Over phases 33 to 64 the bonus moves into the score, so score plus bonus
						// stays near the final total.
						score = lockTimer + multiplier * (phase - 32) / 32;
						bonus = multiplier * (64 - phase) / 32;
						addScore(0);
					}
				}
				break;
			default:
				break;
			}
		} while (state != lastState);
		return true;
	}

	/**
	 * Counts empty cells from row 1 down in each column; see columnHeights.
	 */
	private void computeColumnHeights() {
		for (int col = 1; col < 7; col++) {
			int height = 1;
			int idx = col + 8;
			while (height < 14 && grid[idx][0] == -1) {
				height++;
				idx += 8;
			}
			columnHeights[col] = height - 1;
		}
		columnHeights[7] = columnHeights[0] = 0;
	}

	/**
	 * Fills scores[col*2] for placing this colour in a column's landing cell and scores[col*2+1]
	 * for the cell above, with -10000 meaning not allowed.
	 */
	private void evaluatePlacements(int color, int[] scores) {
		int slot = 2;
		for (int col = 1; col < 7; col++) {
			for (int orient = 0; orient < 2; orient++) {
				int row;
				int score;
				if ((row = columnHeights[col] - orient) > 0) {
					// Base score: column bias, random noise, landing row times settings[3], minus
					// twice the sum of the neighbouring columns' landing rows.
					score = settings[4 + col] + GameMidlet.randomInt(settings[0]) + columnHeights[col] * settings[3] - (columnHeights[col - 1] + columnHeights[col + 1] << 1);
					boolean three = false;
					// k 0 checks below, 1 right and 2 left.
					for (int k = 0; k < 3; k++) {
						int nc = col + (k == 0 ? 0 : k == 1 ? 1 : -1);
						int nr = row + (k == 0 ? 1 : 0);
						int[] nBlock = grid[nc + nr * 8];
						if (nBlock[0] == color) {
							// A same-colour group of three here becomes four, so the placement
							// gains settings[1] and more for nearby columns that are deeper or
							// low.
							if (nBlock[2] == 3) {
								three = true;
								score += settings[1];
								for (int x = nc - 2; x < nc + 3; x++) {
									if (x > 0 && x < 7) {
										int h = columnHeights[x];
										if (h < nr) {
											score += nr - h << 5;
										}
										int diff = h - pendingDamage / 6;
										if (diff < 8) {
											score += (8 - diff) * (x == 3 ? 96 : 24);
										}
									}
								}
							} else {
								// A touching same-colour cell outside a group of three adds 144
								// below or 96 at the side.
								score += k == 0 ? 144 : 96;
							}
						}
					}
					if (!three) {
						// Without a four, same-colour cells within three rows below and above add
						// 8 per cell of their group.
						for (int y = row + 1; y < row + 4; y++) {
							if (y < 14) {
								int x = col - 1 + y * 8;
								for (int dx = col - 1; dx < col + 2; dx++) {
									if (dx > 0 && dx < 7 && grid[x][0] == color) {
										score += grid[x][2] << 3;
									}
									x++;
								}
							}
						}
						for (int y = row - 1; y > row - 4; y--) {
							if (y > 1) {
								int x = col - 1 + y * 8;
								for (int dx = col - 1; dx < col + 2; dx++) {
									if (dx > 0 && dx < 7 && grid[x][0] == color) {
										score += grid[x][2] << 3;
									}
									x++;
								}
							}
						}
						// Penalties for covering other colours: -32 for a different colour below,
						// and -64 per cell of its group if other colours also hem it in on both
						// sides.
						int idx = col + row * 8;
						int ic = grid[idx + 8][0];
						if (ic >= 0 && ic < 5 && ic != color) {
							score -= 32;
							if ((isOccupiedByOther(ic, idx - 1 + 8) || isOccupiedByOther(ic, idx - 1)) && (isOccupiedByOther(ic, idx + 1 + 8) || isOccupiedByOther(ic, idx + 1))) {
								score -= grid[idx + 8][2] << 6;
							}
						}
						ic = grid[idx - 1][0];
						if (ic >= 0 && ic < 5 && ic != color && isOccupiedByOther(ic, idx - 1 - 8)) {
							score -= grid[idx - 1 - 8][2] << 5;
						}
						ic = grid[idx + 1][0];
						if (ic >= 0 && ic < 5 && ic != color && isOccupiedByOther(ic, idx + 1 - 8)) {
							score -= grid[idx + 1 - 8][2] << 5;
						}
						// Keeps column 3 open, since update ends the round when the spawn cell at
						// column 3, row 2 is filled.
						if (col == 3 && columnHeights[3] < 4) {
							score = -10000;
						}
					}
				} else {
					score = -10000;
				}
				scores[slot++] = score;
			}
		}
		// A column filled to row 2 walls off the columns beyond it from spawn column 3, so their
		// slots are ruled out.
		for (int col = 1; col < 3; col++) {
			if (columnHeights[col] < 2) {
				for (int k = 2; k <= col << 1; k += 2) {
					scores[k] = -10000;
					scores[k + 1] = -10000;
				}
			}
		}
		for (int col = 4; col < 7; col++) {
			if (columnHeights[col] < 2) {
				for (int k = col << 1; k < 14; k += 2) {
					scores[k] = -10000;
					scores[k + 1] = -10000;
				}
			}
		}
	}

	/**
	 * Writes a colour and resets the frame, group count and bounce, with the redraw flag set.
	 */
	private void setCell(int type, int[] cell) {
		cell[0] = type;
		cell[1] = 1;
		cell[2] = 0;
		cell[3] = 0;
		cell[4] = 0;
	}

	/**
	 * Sums the pivot's and partner's slot scores for each column and rotation tried, using the
	 * slot offsets above. Rotations whose partner falls outside slots 2 to 13 are skipped.
	 */
	private void chooseBestMove() {
		computeColumnHeights();
		evaluatePlacements(pairs[0][0], placementScores[0]);
		evaluatePlacements(pairs[1][0], placementScores[1]);
		bestScore = 0;
		for (int col = 1; col < 7; col++) {
			for (int rot = 0; rot < settings[4]; rot++) {
				int slot = (col << 1) + partnerSlotOffset[rot];
				if (slot < 2 || slot >= 14) {
					continue;
				}
				int total = placementScores[0][(col << 1) + pivotSlotOffset[rot]] + placementScores[1][slot];
				// Only totals of at least 0 are taken, and a later tie replaces an earlier one;
				// otherwise targetColumn and rotationPending keep their earlier values.
				if (total >= bestScore) {
					targetColumn = col;
					rotationPending = rot;
					bestScore = total;
				}
			}
		}
		randomCounter = 0;
	}

	public void win() {
		state = STATE_WIN_BONUS;
		timer = 0;
	}

	public void startPlay() {
		// A turn starts by taking queued garbage and then spawns the first pair.
		state = STATE_TAKE_GARBAGE;
	}
}
