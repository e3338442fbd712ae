/*
 * Runs a two-board match game on a 150x150 screen as a state machine. render dispatches on
 * screenState each frame and calls one screen method, which paints its fixed parts only while the
 * shared needRedraw flag is set and returns a choice or a done signal. Images come from numbered
 * packs into static fields, and resetImages drops most of them first, so roughly one screen's set
 * is held at a time. A match runs through roundState in updateRound: pick a slot, load its images,
 * show its profile, then drive both PlayerBoard objects until one ends, after which addScore turns
 * the score into experience and level progress. Settings and five high scores are kept in one byte
 * record.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * <b>Puyo Puyo 2.</b>
 */
public class PuyoPuyo2 extends GameScreens {
    /**
     * Shared repaint flag: screen methods paint their fixed parts only while it is true and then
     * clear it, and navigation or state changes set it so the next frame repaints.
     */
    private static boolean needRedraw = true;
    /**
     * Index 0 is filled by loadMenuImages mode 1 for the title page, index 1 by mode 2 for
     * confirmChoice.
     */
    private static Image[] titleImages = new Image[2];
    private static Image arrowImage;
    private static Image puyoSprite;
    private static Image[] endingImages = new Image[2];
    private static Image[] panelImages = new Image[3];
    private static Image bubbleImage;
    private static Image[] effectImages = new Image[3];
    /**
     * Four glyph sheets used by drawText and drawNumber; resetImages leaves them alone, unlike the
     * other image fields.
     */
    public static Image[] letterImages = new Image[4];
    public static Image[] boardImages = new Image[10];
    public static Image bgImage;
    /**
     * scratch is the reusable buffer of drawSpriteFrame, recreated only when a frame of a
     * different height is drawn.
     */
    public static Image overlayImage, scratch = null;
    /**
     * Held only while one portrait frame is copied into frameImage, then set back to null.
     */
    private static Image portraitSheet;
    /**
     * Buffer that copyFrame writes into; resetImages sets its size for the screen about to use it.
     */
    private static Image frameImage;
    
    /**
     * Frame counter of the level-change animation in drawBoard; 35 means finished or skipped, and
     * updateRound state 0 waits for it.
     */
    private static int animFrame;
    /**
     * Vertical offset of the effect sprite from animFrame 26 onward: -30 at 26, then 20 more per
     * frame.
     */
    private static int animOffset;
    /**
     * Indexes groupSlots and expLevels while below 4; 4 is the last group, and addScore raises it
     * to 5 on a win there, which render turns into the ending.
     */
    private static int level;
    /**
     * Current slot 0..14; indexes stageParams, dropSpeeds, filled and the profile tables.
     */
    private static int curSlot;
    /**
     * Experience still needed in the current span, shown as REST; held at 1 when exceeded, with
     * the negative excess kept in overflow.
     */
    private static int remaining;
    private static int overflow;
    /**
     * Shown as EXP; set to the previous threshold when a level is completed by filling every slot.
     */
    private static int totalExp;

    /**
     * Set when a match ends and cleared when the next one starts, so the sound toggle in render
     * does not restart match music after the end.
     */
    public static boolean lost;
    /**
     * Lets addScore apply a result once per round; pickNextSlot clears it. In updateRound state 7
     * with loser 1, a key press ends the round only after it is set.
     */
    private static boolean roundEnded;
    /**
     * flags[0] is the first settings toggle, saved as record byte 1; flags[1] is flipped together
     * with GameMidlet.musicOn everywhere it changes.
     */
    public static boolean[] flags = new boolean[2];
    /**
     * States used by render: -1 waits on the soft keys, 0 calls showTrialEnd, 1 loading, 2 title,
     * 3 menu, 4 round, 5 choice after a round, 6 ending, 8 settings.
     */
    private static int screenState;
    private static int score;
    /**
     * Score at round start; addScore subtracts it from the new score to get scoreGain.
     */
    private static int startScore;
    /**
     * Index of the board whose win() was called when a match ended; updateRound returns it.
     */
    private static int loser;
    /**
     * Cursor shared by every menu; also picks the high-score sub-page on the title screen.
     */
    private static int selection;
    private static int loadPhase = 0;
    private static int scoreGain;
    private static PlayerBoard[] boards = null;
    /**
     * Position inside groupSlots[level] where the slot spinner takes its next step.
     */
    private static int groupCursor;
    /**
     * Frame counter for the slot spin in state 1 and the blink in state 2.
     */
    private static int waitTicks;
    /**
     * Per slot, set when a match there ends with loser 0; slots use entries 0..14.
     */
    private static boolean[] filled = new boolean[17];
    /**
     * Count of unfilled slots in the current group as recomputed by addScore; at 1, pickNextSlot
     * stops at once.
     */
    private static int pendingCount;
    /**
     * Reused by updateRound: counts up to 20 in state 3, holds 100 or 99 in state 4, counts down
     * from 30 in state 5.
     */
    private static int roundTimer;
    private static int timer;
    /**
     * Frames spent on the current profile page, 0..100.
     */
    private static int textTimer;
    /**
     * Number of profile pages started so far this round.
     */
    private static int lineStep;
    /**
     * Cumulative thresholds: the span of level n is expLevels[n] minus expLevels[n - 1], so level
     * 1 needs 35000 - 15000 = 20000.
     */
    private static int[] expLevels = {15000, 35000, 55000, 70000};
    private static int roundState = 0;
    /**
     * Ending step whose frame is now in frameImage, so repaints do not copy it again.
     */
    private static int copiedStage;
    /**
     * Ending step: 1-4 show portrait frames, 5 and above the second ending image.
     */
    private static int stage;
    /**
     * One value per slot, passed as the first argument of both boards' reset.
     */
    private static int[] dropSpeeds = {   
        35, 33, 33, 34, 32, 25, 24, 24, 22, 14, 15, 16, 10, 9, 4};
    
    /**
     * Slots offered at each level, as runs of consecutive numbers: five at level 0 down to one at
     * level 4.
     */
    private static int[][] groupSlots = new int[][] {   
            new int[] { 0, 1, 2, 3, 4 }, 
            new int[] { 5, 6, 7, 8 }, 
            new int[] { 9, 10, 11 }, 
            new int[] { 12, 13 }, 
            new int[] { 14 } };

    /**
     * One 11-value row per slot, passed only to boards[1].reset; boards[0] gets null.
     */
    private static int[][] stageParams = new int[][] { { 80, 200, 390, 8, 1, 0, 0, 0, 0, 0, 0 }, 
        { 200, 100, 300, 50, 2, 35, 20, 0, 0, 0, 0 },
        { 100, 200, 250, 90, 3, 0, 0, 0, 0, 0, 0 }, 
        { 100, 160, 100, 20, 4, 0, 0, 0, 80, 90, 100 }, 
        { 60, 150, 80, 10, 4, 0, 0, 0, 0, 0, 0 }, 
        { 100, 150, 50, 2, 4, 100, -90, 0, 0, 0, 100 }, 
        { 50, 100, 80, 50, 4, 0, 0, 0, 0, 0, 0 }, 
        { 50, 20, 100, 220, 4, 200, 200, 200, 200, 200, 200 }, 
        { 1, -180, 200, 80, 4, 0, 0, 0, 0, 0, 0 }, 
        { 80, -100, 30, 10, 4, 0, 0, 0, 0, 0, 0 }, 
        { 40, 200, 30, 8, 4, 100, 100, 100, 100, 100, 100 }, 
        { 40, -150, 25, 2, 4, 10, 10, 0, 0, 10, 10 }, 
        { 30, -200, 30, 8, 4, 50, 40, 0, 40, 50, 60 }, 
        { 20, -100, 25, 6, 4, 30, 30, 0, 30, 35, 35 }, 
        { 20, -200, 20, 8, 4, 30, 30, 0, 30, 35, 35 } };

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Kept in descending order by insertHighScore and saved as four bytes each, high byte first.
     */
    private static int[] highScores = new int[5];
    
    /**
     * Cached color pairs, one per index 0..127, each color from GameMidlet.randomInt(5).
     */
    private static byte[][] pairColors;
    /**
     * True while the pair at an index has been generated and waits for its second request.
     */
    private static boolean[] seenFlags;
    
    /**
     * Static, so the boards and pair tables are built once even if the constructor runs again.
     */
    private static boolean initialized = false;
    /**
     * Tracks whether title music was started, so a title repaint does not restart it.
     */
    private static boolean musicPlaying;
    /**
     * Title page 0..3; the arrow keys wrap it around.
     */
    private static int helpPage;

    /**
	 * <b>Constructor.</b>
	 */
    public PuyoPuyo2() {
        // All state is static and survives across instances; only the first construction builds
        // the two boards and links them as each other's opponent.
        if(!initialized){
            boards = new PlayerBoard[2];
            boards[0] = new PlayerBoard((short)0, (short)27, 0);
            boards[1] = new PlayerBoard((short)90, (short)27, 1);
            boards[0].opponent = boards[1];
            boards[1].opponent = boards[0];
            pairColors = new byte[128][2];
            seenFlags = new boolean[128];
            initialized = true;
        }
        
        initScreen();
        // Below two completed loads, go to the loading screen; otherwise state 0 runs
        // showTrialEnd.
        if(startCount < 2){
            screenState = 1;
        } else{
            screenState = 0;
        }
        System.gc();
    }

    /**
     * Two-option picker drawn over titleImages[1]; returns 0 or 1 once navigate reports a press
     * and 99 on other frames, and render case 5 acts on it.
     */
    static int confirmChoice() {
        String[] options = new String[] {"是", "否"};
        if (needRedraw) {
            needRedraw = false;
            clearScreen();
            
            GameMidlet.graphics.drawImage(titleImages[1], 80 / 5, 10, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < options.length; i++)
                GameMidlet.drawTextAt(i == selection ? 0xFFFFFF : 0xC0C0FF, options[i], 100, 110 + i * 20);
            
            System.gc();
        }
        
        // The cursor cell is blacked out and drawn again every frame because drawCursor composites
        // onto the screen, which would otherwise keep the old frame.
        GameMidlet.graphics.setColor(0);
        GameMidlet.graphics.fillRect(80, 111 + selection * 20, 10, 10);
        drawCursor(80, 111 + selection * 20);
        if (navigate(0, 1))
            return (selection);
        return (99);
    }

    /**
     * Moves selection inside minSel..maxSel with wraparound: with 0..3, one mask steps 0 to 3, the
     * other steps 3 to 0. Returns true only for the triggered mask 0x10c20, and a movement key in
     * the same frame wins over it.
     */
    static boolean navigate(int minSel, int maxSel) {
        if ((GameMidlet.repeatKeys & 0x1005) != 0) {
            if (selection != minSel)
                --selection;
            else
                selection = maxSel;
            needRedraw = true;
        } else if ((GameMidlet.repeatKeys & 0x8100) != 0) {
            if (selection != maxSel)
                selection++;
            else
                selection = minSel;
            needRedraw = true;
        } else if ((GameMidlet.triggeredKeys & 0x10c20) != 0) {
            needRedraw = true;
            return (true);
        }
        return (false);
    }

    /**
     * Bordered green panel used behind menus and help pages; updateTitle repeats its edge colors
     * when it erases the arrows.
     */
    static void drawFrame() {
        GameMidlet.graphics.setColor(0xA5C6);
        GameMidlet.graphics.fillRect(0, 0, 150, 150);
        GameMidlet.graphics.setColor(0x804020);
        GameMidlet.graphics.drawRect(1, 1, 148, 148);
        GameMidlet.graphics.setColor(0xFF8040);
        GameMidlet.graphics.drawRect(0, 0, 148, 148);
        GameMidlet.graphics.setColor(0x40A040);
        GameMidlet.graphics.fillRect(2, 2, 146, 146);
    }

    /**
     * Three-frame animation where each frame holds 3 of every 9 ticks of frameCount: ticks 0-2
     * show frame 0, 3-5 frame 1, 6-8 frame 2.
     */
    static void drawCursor(int x, int y) {
        if ((GameMidlet.frameCount % 9) < 3)
            drawSpriteFrame(puyoSprite, x, y, 10, 10, 0);
        else if (((GameMidlet.frameCount % 9) >= 3) && ((GameMidlet.frameCount % 9) < 6))
            drawSpriteFrame(puyoSprite, x, y, 10, 10, 1);
        else
            drawSpriteFrame(puyoSprite, x, y, 10, 10, 2);
    }

    /**
     * Below level 4 it shows EXP, NEXT and REST. NEXT is the current span, such as 15000 at level
     * 0 or 55000 - 35000 = 20000 at level 2. At level 4 two fixed words replace them. drawNumber
     * treats x as the right edge.
     */
    static void drawStatus() {
        GameMidlet.graphics.drawImage(panelImages[0], 5, 0, Graphics.TOP | Graphics.LEFT);
        if (level < 4) {
            drawText("EXP", 9, 40, 0, 3);
            drawNumber(totalExp, 56, 52, 0);
            drawText("NEXT", 9, 65, 0, 3);
            drawNumber(level == 0 ? expLevels[level] : expLevels[level] - expLevels[level - 1], 56, 77, 0);
            drawText("REST", 9, 90, 0, 3);
            drawNumber(remaining, 56, 102, 0);
        } else {
            drawText("ARLE", 10, 62, 0, 0);
            drawText("NADJA", 16, 75, 0, 0);
        }
        drawText("LEVEL", 69, 37, 0, 0);
        drawNumber(level + 1, 119, 37, 0);
    }

    /**
     * resetImages(4) gives frameImage the 80x60 size of ending frames. Mode 1 reads the first
     * image of pack 11; other modes skip one block and read the second.
     */
    static void loadEndingImages(int mode) {
        try {
            resetImages(4);
            if (mode == 1) {
                do {
                    GameMidlet.openPack(11);
                    endingImages[0] = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
            } else {
                do {
                    GameMidlet.openPack(11);
                    GameMidlet.skipBlocks(1);
                    endingImages[1] = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
            }
        } catch (Throwable e) {
            // On any Throwable it calls itself with the same mode, so it starts again from
            // resetImages.
            loadEndingImages(mode);
        }
        needRedraw = true;
    }

    /**
     * Paced by timer, which render starts at 1. Steps happen at timer 15, 40, 65, 90 and 115,
     * moving stage from 1 to 5. The text appears on the repaint after timer 140, the first whose
     * timer - 15 is at least 125.
     */
    static boolean showEnding() {
        int firstStep = 15;
        try{
            if (needRedraw) {
                needRedraw = false;
                clearScreen();
                
                // Stages 1-4 copy frames 0-3 of the first ending image into frameImage. copiedStage
                // keeps the frame last copied, so a redraw does not copy again.
                if (stage > 0 && stage < 5) {
                    if (copiedStage != stage) {
                        copiedStage = stage;
                        copyFrame(endingImages[0], frameImage, stage - 1);
                    }
                    GameMidlet.graphics.drawImage(frameImage, 35, 45, Graphics.TOP | Graphics.LEFT);
                } else if (stage >= 5) {
                    GameMidlet.graphics.drawImage(endingImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if ((timer - firstStep) >= 125) GameMidlet.drawCenteredText(0xFF0000, "恭禧!", 62);
                }
                System.gc();
            }
    
            // (timer - 15) % 25 is negative before timer 15, because Java keeps the sign of the
            // dividend, so no step happens early.
            if (timer == firstStep || ((timer - firstStep) % 25) == 0) {
                needRedraw = true;
                // Loading mode 2 clears endingImages[0], which is harmless because stages 5 and up
                // only draw endingImages[1].
                if (++stage == 5) 
                    loadEndingImages(2);
            }
            timer++;
        } catch (Throwable t){
            loadEndingImages(2);
        }
        
        // Leaving is allowed only from stage 5 on; resetting copiedStage lets the next ending copy
        // frames again.
        if ((GameMidlet.triggeredKeys & 0x10c20) != 0 && stage >= 5) {
            needRedraw = true;
            copiedStage = 0;
            return (true);
        }
        return (false);
    }

    /**
     * Does one step per call after drawing the loading screen, so the display updates between
     * heavy steps; phases 1 and 2 only advance. It returns true once and resets loadPhase so it
     * can run again.
     */
    static boolean runLoading() {
        GameScreens.drawLoading(51);
        switch (loadPhase) {
        case 0:
            GameMidlet.setSoftKeys(null, null);
            loadSettings();
            ++loadPhase;
            break;
        case 1:
            ++loadPhase;
            break;
        case 2:
            ++loadPhase;
            break;
        case 3:
            // Letters load before loadMenuImages(1); its resetImages call keeps letterImages, so
            // they survive.
            loadLetterImages();
            ++loadPhase;
            break;
        case 4:
            loadMenuImages(1);
            ++loadPhase;
            break;
        case 5:
            System.gc();
            
            try {
                for(int i = 0; i < 2; i ++){
                    // Resources 0.MID and 1.MID become players 0 and 1; a loop count of -1 makes
                    // MMAPI repeat them without end.
                    InputStream in = GameMidlet.appClass.getResourceAsStream(i + ".MID");
                    GameMidlet.players[i] = Manager.createPlayer(in, "audio/midi");
                    GameMidlet.players[i].setLoopCount(-1);
                }
            } catch (MediaException me) {
                // A failure only prints, leaving that player slot as it was; the music methods
                // check for null before use.
                System.out.println("MediaException");
            } catch (IOException ioe) {
                System.out.println("IOException");
            }
            loadPhase = 0;
            return (true);
        }
        return (false);
    }

    /**
     * Reads four glyph sheets from pack 1 after resetImages(1), which also drops frameImage; on
     * failure it calls itself again.
     */
    static void loadLetterImages() {
        try {
            resetImages(1);
            
            do {
                GameMidlet.openPack(1);
                
                letterImages[0] = GameMidlet.readImage();
                letterImages[1] = GameMidlet.readImage();
                letterImages[2] = GameMidlet.readImage();
                letterImages[3] = GameMidlet.readImage();
            } while (!GameMidlet.closeResourceStream());
        } catch (Throwable e) {
            loadLetterImages();
        }
    }

    /**
     * resetImages(2) gives frameImage the 30x30 bubble-frame size that drawBoard uses. Pack 16 is
     * read in order: three panels, the bubble sheet, three effects.
     */
    static void loadPanels() {
        try {
            resetImages(2);
            do {
                GameMidlet.openPack(16);
                for (int i = 0; i < 3; i++)
                    panelImages[i] = GameMidlet.readImage();
                bubbleImage = GameMidlet.readImage();
                for (int i = 0; i < 3; i++)
                    effectImages[i] = GameMidlet.readImage();
            } while (!GameMidlet.closeResourceStream());
        } catch (Throwable e) {
            loadPanels();
        }
    }

    /**
     * Mode 1 resets images, sizing frameImage 40x35, reads the first image of pack 15, copies
     * frame curSlot of it and drops the sheet. Other modes skip that block and read the
     * backgrounds and ten board images without any reset, so the portrait survives.
     */
    static void loadBoardImages(int mode) {
        try {
            if (mode != 1) {
                do {
                    GameMidlet.openPack(15);
                    GameMidlet.skipBlocks(1);
                    bgImage = GameMidlet.readImage();
                    overlayImage = GameMidlet.readImage();
                    for (int i = 0; i < 10; i++)
                        boardImages[i] = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
            } else {
                resetImages(3);
                
                do {
                    GameMidlet.openPack(15);
                    portraitSheet = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
                copyFrame(portraitSheet, frameImage, curSlot);
                portraitSheet = null;
            }
        } catch (Throwable e) {
            loadBoardImages(mode);
        }
    }

    /**
     * Runs one frame of a round and returns -1 while it goes on, -2 when the pause menu quits, or
     * loser once the end sequence finishes. States 0-3 draw with drawBoard, 4 and up with
     * drawRoundScreen.
     */
    static int updateRound() {
        boolean blinking = false;
        
        switch (roundState) {
        case 0:
            // animFrame is 0 when the menu starts a game or when addScore changed the level. At
            // level 0 the counters are set and the animation skipped; otherwise drawBoard counts
            // animFrame up to 35 and state 0 waits for it.
            if (animFrame == 0) {
            	loadPanels();
                
            	if (level == 0) {
            	    remaining = expLevels[level];
            	    overflow = 0;
            	    totalExp = 0;
            	    animFrame = 35;
                    roundState = 1;
                }
            } else if (animFrame == 35)
                roundState = 1;    
            break;
            
        case 1:
            // pickNextSlot spins through the group and returns true when it stops.
            if (pickNextSlot()) {
                waitTicks = 0;
                roundState = 2;
            }    
            break;
            
        case 2:
            blinking = true;
            // waitTicks++ > 10 first holds when waitTicks was 11, so the chosen cell blinks for 12
            // frames.
            if (waitTicks++ > 10) {
                waitTicks = 0;
                roundState = 3;
            }    
            break;
            
        case 3:
            // roundTimer reaches this state at 0, left by state 5 or 7 or by default, so about 21
            // frames pass before images load.
            if (roundTimer++ == 20) {
                startRound();
                roundState = 4;
                roundTimer = 100;
                textTimer = 0;
                lineStep = 0;
            }    
            break;
            
        case 4:
            // 100 marks the text phase. drawRoundScreen sets 99 when updateProfile finishes.
            if (roundTimer == 99) {
                roundState = 5;
                roundTimer = 30;
            }    
            break;
            
        case 5:
        	// The forced repaint at 25 draws the background and the START box; the repaint at 0
        	// clears the box again, since drawRoundScreen draws it only while roundTimer is above
        	// 1.
        	if (--roundTimer == 25)
                needRedraw = true;
            if (roundTimer > 0)
                break;
            boards[0].startPlay();
            boards[1].startPlay();
            lost = false;
            
            startMusic(1);
            
            needRedraw = true;
            GameMidlet.setSoftKeys("暫停", null);
            roundState = 6;
            break;
            
        case 6:
            if (handlePauseInput())
                return (-2);
            if (!GameMidlet.paused) {
                for (int i = 0; i < 2; i++) {
                    // Held direction bits replace repeat bits when any key in 0x11c25 was
                    // triggered this frame; the bits of 0x8100 are always passed from keyState.
                    int bk = GameMidlet.repeatKeys & 0x6050;
                    if ((GameMidlet.triggeredKeys & 0x11c25) != 0)
                        bk = GameMidlet.keyState & 0x6050;
                    // Both boards get the same input. The loop breaks after the first board whose
                    // update returns false, so the other board is not updated that frame.
                    if (!boards[i].update(GameMidlet.triggeredKeys & 0x11c25 | bk | GameMidlet.keyState & 0x8100)) {
                        // Example: board 1 returns false, so loser is 0, boards[0].win() runs and
                        // curSlot is marked filled; later updateRound returns 0 and render moves
                        // on.
                        loser = i ^ 1;
                        boards[loser].win();
                        stopAllMusic();
                        lost = true;
                        if (loser == 0)
                            filled[curSlot] = true;
                        groupCursor = 0;
                        roundTimer = 0;
                        roundState = 7;
                        GameMidlet.setSoftKeys(null, null);
                        break;
                    }
                }
            }
            break;
            
        case 7:
            // The board at loser ^ 1 keeps running with no keys while the board at loser gets this
            // frame's triggered keys.
            boards[loser ^ 1].update(0);
            if (loser == 0) {
                if (!boards[loser].update(GameMidlet.triggeredKeys))
                    return (loser);
            } else if (!boards[loser].update(GameMidlet.triggeredKeys) || ((GameMidlet.triggeredKeys & 0x10c20) != 0 && roundEnded))
                return (loser);
            break;
        }
        
        if (roundState < 4)
            drawBoard(blinking);
        else
            drawRoundScreen();
        return (-1);
    }

    /**
     * Drops image references so memory can be reclaimed before a pack is read; only letterImages
     * and scratch are kept.
     */
    static void resetImages(int mode) {
        for (int i = 0; i < 2; i++)
            titleImages[i] = null;
        arrowImage = null;
        puyoSprite = null;
        for (int i = 0; i < 3; i++)
            panelImages[i] = null;
        bubbleImage = null;
        for (int i = 0; i < 3; i++)
            effectImages[i] = null;
        portraitSheet = null;
        bgImage = null;
        overlayImage = null;
        for (int i = 0; i < 10; i++)
            boardImages[i] = null;
        for (int i = 0; i < 2; i++)
            endingImages[i] = null;
        // Each mode sizes frameImage for its user: 30x30 for bubble frames, 40x35 for the portrait,
        // 80x60 for ending frames. Mode 1 drops it. letterImages are never cleared here, so text
        // drawing works on every screen.
        do {
            switch (mode) {
            case 1:
                frameImage = null;
                break;
            case 2:
                frameImage = Image.createImage(30, 30);
                break;
            case 3:
                frameImage = Image.createImage(40, 35);
                break;
            case 4:
                frameImage = Image.createImage(80, 60);
                break;
            }
        } while (mode != 1 && frameImage == null);
        System.gc();
    }

    /**
     * Called from updateRound state 3, so the portrait and match images are ready before the
     * profile text phase.
     */
    private static void startRound() {
        int[] data = new int[11];
        // Order matters. Mode 1 clears every cached image and sizes frameImage to 40x35 for the
        // portrait. Mode 2 then loads the match images without clearing them again.
        loadBoardImages(1);
        loadBoardImages(2);
        int[] params = stageParams[curSlot];
        // Clearing seenFlags makes every pair index generate new colors on its first request this
        // round.
        for (int i = 0; i < 128; i++)
            seenFlags[i] = false;
        // Board 0 starts from the running score and board 1 from 0 with the slot's stageParams
        // row; startScore lets addScore find this round's gain.
        startScore = score;
        boards[0].reset(dropSpeeds[curSlot], score, null);
        boards[1].reset(dropSpeeds[curSlot], 0, params);
        needRedraw = true;
        groupCursor = 0;
    }

    /**
     * Returns progress to level 0 with every slot unfilled and score 0; high scores and settings
     * stay.
     */
    static void resetGame() {
        level = 0;
        curSlot = 0;
        for (int i = 0; i < 17; i++)
            filled[i] = false;
        pendingCount = 0;
        totalExp = 0;
        remaining = expLevels[level];
        overflow = 0;
        score = 0;
    }

    /**
     * Returns false while the spin continues and true when it stops on curSlot, clearing
     * roundEnded so addScore accepts the next result.
     */
    private static boolean pickNextSlot() {
        boolean located = false;
        // The spin goes on while no confirm key is pressed, the random stop has not hit, more than
        // one slot is pending and the level is not 4. It always goes on while curSlot is filled.
        // Once waitTicks passes 80, a zero from GameMidlet.randomInt(10) also ends it.
        if ((GameMidlet.triggeredKeys & 0x10c20) == 0 && (GameMidlet.randomInt(10) != 0 || waitTicks <= 80)
                && pendingCount != 1 && level != 4 || filled[curSlot]) {
            // Cycle through the level's slots, slowing down over time.
            if (waitTicks < groupSlots[level].length * 2)
                located = true;
            else if (waitTicks < groupSlots[level].length * 6) {
                if ((waitTicks % 2) == 0)
                    located = true;
            } else if (waitTicks < groupSlots[level].length * 12) {
                if ((waitTicks % 3) == 0)
                    located = true;
            } else if ((waitTicks % 4) == 0)
                located = true;
            ++waitTicks;
            if (located) {
                // The do-while skips filled slots, so the group needs at least one unfilled slot;
                // addScore moves on a level when none is left.
                do {
                    curSlot = groupSlots[level][groupCursor];
                    if (groupCursor == groupSlots[level].length - 1)
                        groupCursor = 0;
                    else
                        groupCursor++;
                } while (filled[curSlot]);
                located = false;
            }
            // With one slot left, the spin runs only if curSlot is filled, for example left over
            // from the previous level; one step lands on the free slot and then stops.
            if (pendingCount == 1) {
                roundEnded = false;
                return (true);
            }
            return (false);
        }
        roundEnded = false;
        return (true);
    }

    /**
     * Record layout: byte 0 is the sound setting, byte 1 is flags[0], bytes 2-21 hold five scores
     * of four bytes, high byte first. With no record it uses defaults and creates one.
     */
    static void loadSettings() {
        byte[] buf = GameMidlet.readRecord("PuyoPuyo2");
        if (buf != null) {
            GameMidlet.musicOn = (buf[0] != 0);
            flags[1] = GameMidlet.musicOn;
            flags[0] = (buf[1] != 0);
            int pos = 2;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    // Four shifts of 8 push all 32 old bits out, so any earlier value is fully
                    // replaced. Bytes 00 00 3A 98 give 15000.
                    highScores[i] <<= 8;
                    highScores[i] += buf[pos++] & 0xff;
                }
            }
        } else {
            GameMidlet.musicOn = true;
            flags[1] = GameMidlet.musicOn;
            flags[0] = true;
            for (int k = 0; k < 5; k++)
                highScores[k] = 0;    
            saveSettings(true, false);
        }
    }

    /**
     * Puts score before the first entry it strictly beats, shifting the rest down and dropping the
     * last. With 500, 300, 0, 0, 0, a score of 300 lands at index 2.
     */
    static void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                for (int j = 4; j > i; j--)
                    highScores[j] = highScores[j - 1];
                highScores[i] = score;
                return;
            }
        }
    }

    /**
     * Returns true when the third row is chosen; render then saves. Rows 0 and 1 flip their
     * setting, and navigate has already set needRedraw so the new value is painted.
     */
    static boolean updateSettingsMenu() {
        String[] options = new String[] {"旋轉", "音效", "返回", "右旋", "開", "左旋", 
        		"關"};
        
        if (needRedraw) {
            needRedraw = false;
            clearScreen();

            drawFrame();
            GameMidlet.drawCenteredText(0xFFFFFF, "設定", 16);
            // options 3 and 4 are the labels for rows 0 and 1 when their flag is true, options 5
            // and 6 when it is false.
            for (int i = 0; i < 3; i++) {
                GameMidlet.drawTextAt(i == 2 ? 0xFF8080 : 0xFFFFFF, options[i], 20, 50 + i * 26);
                if (i == 2) break;
                if(flags[i])
                    GameMidlet.drawTextAt(0xFFFFC0, options[3 + i], 100, 50 + i * 26);
                else
                    GameMidlet.drawTextAt(0xC0C0FF, options[5 + i], 100, 50 + i * 26);
            }
            System.gc();
        }
        GameMidlet.graphics.setColor(0x40A040);
        // The back row keeps its cursor at x 5 and the two value rows at x 85; the green fill
        // erases the previous cursor frame.
        GameMidlet.graphics.fillRect((selection == 2 ? 5 : 85), 51 + selection * 26, 10, 10);
        drawCursor((selection == 2 ? 5 : 85), 51 + selection * 26);
        
        if (navigate(0, 2)) {
            switch (selection){
            case 0:
                flags[0] = !flags[0];
                
                break;
            case 1:
                // flags[1] and GameMidlet.musicOn are flipped together, keeping them equal.
                flags[1] = !flags[1];
                GameMidlet.musicOn = !GameMidlet.musicOn;
                
                break;
            case 2:
                return (true);
            }
        }
        return (false);
    }

    /**
     * Only bytes 0-21 are written; the rest of the 200-byte buffer stays zero. With newScore, the
     * current score is inserted first, so it is saved in the same write.
     */
    static void saveSettings(boolean create, boolean newScore) {
        byte[] data = new byte[200];
        data[0] = (byte)(GameMidlet.musicOn ? 1 : 0);
        data[1] = (byte)(flags[0] ? 1 : 0);
        
        if (newScore) 
            insertHighScore();
        
        int pos = 2;
        for (int i = 0; i < 5; i++) {
            // Shifts of 24, 16, 8 and 0 write each score high byte first, the order loadSettings
            // reads.
            for (int j = 24; j >= 0; j -= 8)
                data[pos++] = (byte)(highScores[i] >> j & 0xFF);
        }
        GameMidlet.writeRecord("PuyoPuyo2", data, create);
    }

    /**
     * Returns selection 0-3 once confirmed and 99 otherwise; render maps 0 to a game, 1 to
     * settings, 2 to the title and 3 to exit.
     */
    static int updateMainMenu() {
        String[] options = new String[] {" 開始遊戲", " 設定", " 返回首頁", " 離開遊戲"};
        if (needRedraw) {
            needRedraw = false;
            clearScreen();
            
            drawFrame();
            GameMidlet.drawCenteredText(0xFFFFFF, "選項", 20);
            for (int i = 0; i < 4; i++)
                GameMidlet.drawTextAt((i == selection ? 0xFFFFFF : 0xC0C0FF), options[i], 40, 52 + i * 22);
            System.gc();
        }
        GameMidlet.graphics.setColor(0x40A040);
        GameMidlet.graphics.fillRect(16, 53 + selection * 22, 10, 10);
        drawCursor(16, 53 + selection * 22);
        
        if (navigate(0, 3))
            return (selection);
        return (99);
    }

    /**
     * Mode 1 reads the first three blocks of pack 10 for the title page; mode 2 skips two and
     * reads the sprite and the picker background. On failure it closes the stream and calls itself
     * again.
     */
    static void loadMenuImages(int mode) {
        try {
            resetImages(1);
            if (mode == 1) {
                do {
                    GameMidlet.openPack(10);
                    titleImages[0] = GameMidlet.readImage();
                    arrowImage = GameMidlet.readImage();
                    puyoSprite = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
            } else {
                do {
                    GameMidlet.openPack(10);
                    GameMidlet.skipBlocks(2);
                    puyoSprite = GameMidlet.readImage();
                    titleImages[1] = GameMidlet.readImage();
                } while (!GameMidlet.closeResourceStream());
            }
        } catch (Throwable e) {
            GameMidlet.closeResourceStream();
            loadMenuImages(mode);
        }
        needRedraw = true;
    }

    /**
     * Shows one of four pages and returns true on the 0x10c20 mask, after stopping music and
     * clearing musicPlaying so the title starts it again next time. The right soft key exits the
     * app.
     */
    boolean updateTitle() {
        if (needRedraw) {
            needRedraw = false;
            clearScreen();
            if (!musicPlaying) {
                startMusic(0);
                musicPlaying = true;
            }
            
            if (helpPage >= 1)
                drawFrame();
            switch (helpPage) {
            case 0:
                GameMidlet.graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                GameMidlet.drawCenteredText(0xFFFF00, "請按 \"5\" 開始", 120 - font.getHeight());
                break;
            case 1:
                GameMidlet.drawCenteredText(0xFFFF80, "最佳記錄", 12);
                switch (selection) {
                case 0:
                    GameMidlet.drawCenteredText(0xC0C040, "得分", 32);
                    GameMidlet.drawTextAt(0xE0E080, "1st", 16, 50);
                    GameMidlet.drawTextAt(0xE0E080, "2nd", 16, 68);
                    GameMidlet.drawTextAt(0xE0E080, "3rd", 16, 86);
                    GameMidlet.drawTextAt(0xE0E080, "4th", 16, 104);
                    GameMidlet.drawTextAt(0xE0E080, "5th", 16, 122);
                    for (int i = 0; i < 5; i++)
                        GameMidlet.drawOutlinedText(0xE0FFE0, highScores[i] + "", 134, 50 + i * 18, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                break;
            case 2:
                GameMidlet.drawCenteredText(0xFFFF00, "說明", 12);
                GameMidlet.drawCenteredText(0xFFFFFF, "\"Puyo Puyo 2\"", 35);
                GameMidlet.drawCenteredText(0xFFFFFF, "首次發行於1994 年", 52);
                GameMidlet.drawCenteredText(0xFFFFFF, "藉由遊戲新奇的特", 69);
                GameMidlet.drawCenteredText(0xFFFFFF, "色，你將會玩得更", 86);
                GameMidlet.drawCenteredText(0xFFFFFF, "加開心且別忘了遊", 103);
                GameMidlet.drawCenteredText(0xFFFFFF, "戲帶給你新奇體驗", 120);
                break;
            case 3:
                GameMidlet.drawCenteredText(0xFFFF00, "玩法", 12);
                GameMidlet.drawCenteredText(0xFFFFFF, "Enter,*,#,5", 35);
                GameMidlet.drawCenteredText(0xFFFFFF, " .......右旋轉", 52);
                GameMidlet.drawCenteredText(0xFFFFFF, "Up,2,0 ..左旋轉", 69);
                GameMidlet.drawCenteredText(0xFFFFFF, "Down,8 ..下降", 86);
                GameMidlet.drawCenteredText(0xFFFFFF, "Left,4,Right,6 ..移位", 103);
                GameMidlet.drawCenteredText(0xFFFFFF, "1 .. 音效開/關", 120);
            }
            System.gc();
        }
        // frameCount & 16 shows the arrows for 16 frames and hides them for the next 16.
        if ((GameMidlet.frameCount & 16) == 0) {
            drawSpriteFrame(arrowImage, 0, 75, 10, 10, 0);
            drawSpriteFrame(arrowImage, 140, 75, 10, 10, 1);
        } else {
            // Hiding redraws what lies under the arrow cells: on page 0 the title image clipped to
            // each cell, then the full clip is restored; on other pages the edge colors of
            // drawFrame.
            if (helpPage == 0) {
                GameMidlet.graphics.setClip(0, 75, 10, 10);
                GameMidlet.graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                GameMidlet.graphics.setClip(140, 75, 10, 10);
                GameMidlet.graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                GameMidlet.graphics.setClip(0, 0, 150, 150);
            } else {
                GameMidlet.graphics.setColor(0xFF8040);
                GameMidlet.graphics.fillRect(0, 75, 1, 10);
                GameMidlet.graphics.setColor(0x804020);
                GameMidlet.graphics.fillRect(1, 75, 1, 10);
                GameMidlet.graphics.setColor(0x40A040);
                GameMidlet.graphics.fillRect(2, 75, 8, 10);
                GameMidlet.graphics.setColor(0x40A040);
                GameMidlet.graphics.fillRect(140, 75, 8, 10);
                GameMidlet.graphics.setColor(0xFF8040);
                GameMidlet.graphics.fillRect(148, 75, 1, 10);
                GameMidlet.graphics.setColor(0x804020);
                GameMidlet.graphics.fillRect(149, 75, 1, 10);
            }
            // The lines at y 69 and 86 run through the rows just cleared, so on pages 2 and 3 they
            // are drawn again.
            if (helpPage == 2) {
                GameMidlet.drawCenteredText(0xFFFFFF, "藉由遊戲新奇的特", 69);
                GameMidlet.drawCenteredText(0xFFFFFF, "色，你將會玩得更", 86);
            } else if (helpPage == 3) {
                GameMidlet.drawCenteredText(0xFFFFFF, "Up,2,0 ..左旋轉", 69);
                GameMidlet.drawCenteredText(0xFFFFFF, "Down,8 ..下降", 86);
            }
        }
        if ((GameMidlet.pendingAction & GameMidlet.CMD_RIGHT) != 0) {
            destroyApp(false);
            notifyDestroyed();
        }
        // One mask moves back a page and the other forward, wrapping between 0 and 3.
        if ((GameMidlet.repeatKeys & 0x2010) != 0) {
            if (helpPage == 0)
                helpPage = 3;
            else
                --helpPage;    
            needRedraw = true;
        } else if ((GameMidlet.repeatKeys & 0x4040) != 0) {
            if (helpPage == 3)
                helpPage = 0;
            else
                helpPage++;
            needRedraw = true;
        } else if ((GameMidlet.triggeredKeys & 0x10c20) != 0) {
            needRedraw = true;
            musicPlaying = false;
            stopAllMusic();
            return (true);
        }
        return (false);
    }

    static void clearScreen() {
        GameMidlet.graphics.setColor(0);
        GameMidlet.graphics.fillRect(0, 0, 150, 150);
    }

    /**
     * Returns true only when the right soft key quits from pause; updateRound then returns -2.
     * While paused, updateRound skips board updates and render ignores the sound toggle.
     */
    static boolean handlePauseInput() {
        if (!GameMidlet.paused) {
            if ((GameMidlet.pendingAction & GameMidlet.CMD_LEFT) != 0) {
                // Pausing stops match music, saves settings, swaps soft keys and hides both
                // boards.
                stopEndingMusic();
                GameMidlet.paused = true;
                saveSettings(false, false);
                GameMidlet.setSoftKeys("繼續", "首頁");
                boards[0].hidden = true;
                boards[1].hidden = true;
                needRedraw = true;
            }
        } else if ((GameMidlet.pendingAction & GameMidlet.CMD_LEFT) != 0) {
            try {
                GameMidlet.paused = false;
                resumeMusic();
                GameMidlet.setSoftKeys("暫停", null);
                boards[0].hidden = false;
                boards[1].hidden = false;
                needRedraw = true;
                System.gc();
            } catch (Throwable e) {}
        } else if ((GameMidlet.pendingAction & GameMidlet.CMD_RIGHT) != 0) {
            try {
                GameMidlet.paused = false;
                GameMidlet.setSoftKeys(null, "結束");
                boards[0].hidden = false;
                boards[1].hidden = false;
                needRedraw = true;
                // Quitting saves with newScore, so the current score enters the table before
                // resetGame sets it to 0.
                saveSettings(false, true);
                resetGame();
            } catch (Throwable e) {}
            return (true);
        }
        return (false);
    }

    /**
     * Draws one frame of a sprite sheet at x, y; effect sprites pass 0 sizes and frame 0 to draw
     * their whole image.
     */
    static void drawSpriteFrame(Image image, int x, int y,
        int width, int height, int frame) {
        if (width <= 0)
            width = image.getWidth();

        if (height <= 0)
            height = image.getHeight();
        // Frames are laid out in rows of image width / width. Frame f sits at column
        // f % framesPerRow and row f / framesPerRow. Example: a 100-px-wide image with width 10 puts
        // frame 23 at column 3, row 2. A width or height of 0 uses the whole image.
        int framesPerRow = image.getWidth() / width;
        if (scratch == null || scratch.getHeight() != height) 
            scratch = Image.createImage(width, height);
        // 10-pixel frames are composited over the screen buffer before drawing.
        if (width == 10) {
            scratch.getGraphics().drawImage(GameMidlet.screenBuffer, -x, -y, 0);
            scratch.getGraphics().drawImage(image, -width * (frame % framesPerRow),
                    -height * (frame / framesPerRow), Graphics.TOP | Graphics.LEFT);
            GameMidlet.graphics.drawImage(scratch, x, y, Graphics.TOP | Graphics.LEFT);
        } else
            GameMidlet.graphics.drawImage(image, x - width * (frame % framesPerRow), y - height * (frame / framesPerRow), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A repaint draws the background at x 0 and 90 with a black center strip and overlay. During
     * the text phase updateProfile draws on top; after it the boards paint, or PAUSE while paused.
     */
    private static void drawRoundScreen() {
        boolean repaint = false;
        if (needRedraw) {
            repaint = true;
            GameMidlet.graphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            GameMidlet.graphics.drawImage(bgImage, 90, 0, Graphics.TOP | Graphics.LEFT);
            GameMidlet.graphics.setColor(0x000000);
            GameMidlet.graphics.fillRect(60, 0, 30, 150);
            GameMidlet.graphics.drawImage(overlayImage, 60, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (roundTimer == 100) {
            if (updateProfile())
                roundTimer = 99;
        } else {
            needRedraw = false;
            if (GameMidlet.paused) {
                for (int j = 0; j < 2; j++)
                    drawText("PAUSE", j * 94 + 14, 54, 27, 0);
            } else {
                boards[0].paint(repaint);
                boards[1].paint(repaint);
            }
            
            // The START box appears only on a full repaint while roundTimer is above 1, that is
            // during the state 5 countdown.
            if (repaint && roundTimer > 1) {
                GameMidlet.graphics.setColor(0);
                GameMidlet.graphics.fillRect(37, 66, 75, 21);
                GameMidlet.graphics.setColor(0xFF00);
                GameMidlet.graphics.drawRect(37, 66, 75, 21);
                drawText("START", 57, 72, 0, 2);
            }
        }
    }

    /**
     * Shows the slot's profile five lines per page next to the portrait in frameImage. It returns
     * true after the last page has been shown for 101 frames or when a 0x10c20 key is triggered.
     */
    private static boolean updateProfile() {
        int[] pageCounts = new int[] {   
                2, 1, 1, 1, 2, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2 };
        
        String[][] profiles = new String[][] {   
            new String[] { "\"瘦子-T先生\"", "\u4e00\u500b\u9aa8\u7626\u5982\u67f4\u537b", "很愛喝茶的怪人", "他是\"Hachibu-shyu\"",
                    "的一員，但是他", "不太會旋轉氣泡", "", "", "", "" },
            new String[] { "\"蘇吉雅.伯德\"","他有一雙大腳丫", "但是對於別人的", "異樣眼光很敏感", "" },
            new String[] { "\"諾米\"", "他雖然只是一隻", "跳蚤，但他也是", "\"Hachibu-shyu\"", "的成員之一。" },
            new String[] { "\"聖比多.朝子\"", "老實說，她是個", "非常膽小又怕羞", "的漂亮美人魚。", "" },
            new String[] { "\"\u86c7\u880d\u5927\u5e1d\"", "\u4ed6\u662f\u4e00\u96bb\u795e\u7955\u880d\u5b50\u3002", "會說一種日本的方", "言 kansai 。", "他非常和善而且是",
                    "\"Gonin-bayashi\"", "的成員。", "", "", "" }, 
            new String[] { "\"哈比\"","他的歌聲令人非", "\u5e38\u4e0d\u6085\uff0c\u751a\u81f3\u6703", "讓人精神錯亂！", "" }, 
            new String[] { "\"那蘇.葛雷夫\"", "如你所見，他有", "\u50cf\u7b33\u5b50\u822c\u7684\u8eab\u9ad4", "", "",
                    "聽說這傢伙專門", "吃掉那些不愛吃", "\u7b33\u5b50\u7684\u5c0f\u5b69\u5594\uff01", "", "" }, 
            new String[] { "\"\u8607\u53ef\u9054\u5695\u54c7\"", "他非常喜歡跳舞", "\u662f\u4e00\u500b\u5c0d\u4ed6\u7684\u817f", "十分自豪的舞者",
                    ""      }, 
            new String[] { "\"女巫\"", "她是一個有輕微", "乖戾性格的女巫", "", "" }, 
            new String[] { "\"牛魔王\"", "他是個用斧大師", "但是他有一個不", "太好又危險的習",
                    "慣，就是會隨性", "揮動手中的斧頭", "", "", "", "" },
            new String[] { "\"\u4ed9\u6735\u62c9\"", "一個擁有觸角、",  "毒牙與翅膀的可", "愛女孩。但是她",
                    "有時會被誤認為", "是一個男孩子。", "", "", "", "" }, 
            new String[] { "\"羅達歐\"", "一個喜歡炫耀自", "己種族地位的大", "象。但他是個喜",
                    "歡將氣泡重擊至", "地面的強勁對手", "", "", "", "" },
            new String[] { "\"史卡羅.維吉\"", "持水晶寶劍的精", "靈。他的名字有", "\u9ede\u96e3\u5538\u3002\u4ed6\u4e0d\u65b7",
                    "地增進自己的能", "力，並一直在尋", "找機會能再一次", "的擊敗阿里郎。", "", "" },
            new String[] { "\"魯魯尼\"", "他冷酷的眼神與", "聲音令人不自覺", "\u7684\u986b\u619f\u767c\u6296\u6050\u61fc", "", "\u4ed6\u72c2\u50b2\u883b\u6a6b\u7684\u7b11",
            		"\u8072\u8ff4\u76ea\u6574\u500b\u539f\u91ce",  "", "", "" },
            new String[] { "\"撒旦\"", "看起來有點像是", "有著觸角、毒牙", "與翅膀的飛龍。",
                    "但他並沒有尾巴", "同時也是這個城", "堡的最高領導人"  , "", "", "" } };

        // drawRoundScreen repaints the background before calling here, so a new page never draws
        // over the old text.
        if (textTimer == 0 || needRedraw) {
            needRedraw = false;
            GameMidlet.graphics.drawImage(frameImage, 105, 110, Graphics.TOP | Graphics.LEFT);
            int i;
            // textTimer 0 starts a new page and raises lineStep; a repaint within a page draws
            // page lineStep - 1 again.
            if(textTimer == 0) i = lineStep++;
            else                i = lineStep - 1;
            int offset = i * 5;
            for (int j = 0; j < 5; j++)
                GameMidlet.drawCenteredText(0xFFFFFF, profiles[curSlot][j + offset], 40 + j * 20);
            System.gc();
        }
        if (textTimer++ == 100) {
            needRedraw = true;
            textTimer = 0;
            // pageCounts holds the page count per slot, and each profiles row must have at least
            // five entries per page. Example: slot 0 shows entries 0-4, then 5-9.
            if (lineStep == pageCounts[curSlot])
                return (true);
        }
        if ((GameMidlet.triggeredKeys & 0x10c20) != 0) {
            needRedraw = true;
            return (true);
        }
        return (false);
    }

    /**
     * Letters map to frames 10 + (c - 'A') + charOffset, so 'C' with offset 0 is frame 12; frames
     * 0-9 are digits. Spaces only move x by 4, and letters move it by 7 at offset 0, else 6.
     */
    public static void drawText(String text, int x, int y, int charOffset,
        int set) {
        if (text == null || letterImages[set] == null)
            return;
        for (int i = 0; i < text.length(); i++) {
            if(text.charAt(i) != ' '){
                drawSpriteFrame(letterImages[set], x, y, 10, 10, 10
                        + (text.charAt(i) - ('A')) + charOffset);
                x += (charOffset == 0 ? 7 : 6);
            } else{
                x += 4;
            }
        }
    }

    /**
     * While animFrame is not 35, it plays the level-change animation, redrawing everything each
     * frame and advancing animFrame. At 35 it paints the static view on needRedraw, then redraws
     * the bubble row and cursor each frame.
     */
    private static void drawBoard(boolean blinking) {        
        int slot = groupSlots[level][0], cursorIndex = 0, panelLevel = 0;
        if (animFrame != 35) {
            GameMidlet.graphics.setColor(0xA5C6);
            GameMidlet.graphics.fillRect(0, 0, 150, 150);
            for (int k = 0; k < 3; k++) {
                // Frames 0-15 use the old level's positions; 16-24 slide the lowest panel right 5
                // px per frame; 26 lifts the upper panels 5 px per step; 25 and 27-34 use the new
                // positions. Level 0 skips the animation, so level - 1 is not negative here.
                if (animFrame < 16) {
                    GameMidlet.graphics.drawImage(panelImages[1], 70 + ((level - 1 + k) * 10),
                            100 - k * 50, Graphics.LEFT | Graphics.TOP);
                    panelLevel = level - 1 + k;
                } else if ((animFrame >= 16) && (animFrame < 25)) {
                    if (k == 0)
                        GameMidlet.graphics.drawImage(panelImages[1], (70 + (level - 1 + k) * 10) + animFrame * 5,
                                100 - k * 50, Graphics.TOP | Graphics.LEFT);
                    else
                        GameMidlet.graphics.drawImage(panelImages[1], 70 + (level - 1 + k) * 10,
                            100 - k * 50, Graphics.TOP | Graphics.LEFT);
                    panelLevel = level - 1 + k;
                } else if (animFrame >= 26 && animFrame < 27) {
                    GameMidlet.graphics.drawImage(panelImages[1], 70 + (level + k) * 10,
                            100 - k * 50 - (k == 0 ? 0 : (5 * k)), Graphics.TOP | Graphics.LEFT);
                    panelLevel = level + k;
                } else {
                    GameMidlet.graphics.drawImage(panelImages[1], 70 + (level + k) * 10,
                            100 - k * 50, Graphics.TOP | Graphics.LEFT);
                    panelLevel = level + k;
                }
                // panelImages[2] marks the top of the climb and stops the stack there.
                if (panelLevel == 4) {
                    GameMidlet.graphics.drawImage(panelImages[2], 110, 100 - k * 50 - 100,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
            drawStatus();
        } else {
            if (needRedraw) {
                needRedraw = false;
                GameMidlet.graphics.setColor(0xA5C6);
                GameMidlet.graphics.fillRect(0, 0, 150, 150);
                for (int j = 0; j < 3; j++) {
                    GameMidlet.graphics.drawImage(panelImages[1], 70 + (level + j)
                            * 10, 100 - j * 50, Graphics.TOP | Graphics.LEFT);
                    if (level + j == 4) {
                        GameMidlet.graphics.drawImage(panelImages[2], 110,
                                100 - j * 50 - 100, Graphics.TOP
                                        | Graphics.LEFT);
                        break;
                    }
                }
                drawStatus();
                System.gc();
            }
            // slot starts at the level's first slot and counts up, so each entry of groupSlots
            // must be a run of consecutive numbers, as it is.
            for (int l = 0; l < groupSlots[level].length; l++) {
                // Each cell is 30 px wide from x level * 15; filled slots show bubble frame 15
                // instead of their own frame.
                if (!filled[slot]) {
                    copyFrame(bubbleImage, frameImage, groupSlots[level][l]);
                    GameMidlet.graphics.drawImage(frameImage, level * 15 + l * 30, 115, Graphics.TOP | Graphics.LEFT);
                } else {
                    copyFrame(bubbleImage, frameImage, 15);
                    GameMidlet.graphics.drawImage(frameImage, level * 15 + l * 30, 115, Graphics.TOP | Graphics.LEFT);
                }
                if (slot == curSlot)
                    cursorIndex = l;
                slot++;
            }
        }
        if (animFrame != 35) {
            if (animFrame < 10)
                drawSpriteFrame(effectImages[0], 22 + level * 10,
                        111, 0, 0, 0);
            else if ((animFrame >= 10) && (animFrame < 15))
                drawSpriteFrame(effectImages[1], 27 + level * 10,
                        111, 0, 0, 0);
            else if ((animFrame >= 15) && (animFrame < 18))
                drawSpriteFrame(effectImages[2], 22 + level * 10,
                        120, 0, 0, 0);
            else if ((animFrame >= 18) && (animFrame < 26))
                drawSpriteFrame(effectImages[0], 22 + level * 10,
                        111, 0, 0, 0);
            else if (animFrame >= 26) {
                // The sprite moves down from y 81 at frame 26 to y 241 at frame 34.
                if (animFrame == 26)
                    animOffset = -30;
                else
                    animOffset += 20;
                drawSpriteFrame(effectImages[0], 22 + level * 10,
                        111 + animOffset, 0, 0, 0);
            }
            animFrame++;
        } else {
            // blinking hides the red cursor box on frames where frameCount % 3 is 0.
            if (!blinking || ((GameMidlet.frameCount % 3) != 0)) {
                GameMidlet.graphics.setColor(0xFB0000);
                GameMidlet.graphics.drawRect(level * 15 + cursorIndex * 30, 115, 29, 29);
            }
        }
    }

    /**
     * Draws digits right to left, each 7 px before the last, and returns the left edge: 305 at x
     * 56 puts 5 at 49, 0 at 42, 3 at 35 and returns 35. The do-while draws one 0 for zero.
     */
    public static int drawNumber(int number, int x, int y,
        int set) {
        do {
            x -= 7;
            drawSpriteFrame(letterImages[set], x, y, 10, 10, number % 10);
            number /= 10;
        } while (number > 0);
        return (x);
    }

    void render(boolean redraw) {
        needRedraw = redraw ? true : needRedraw;
        // Key bit 2 toggles sound unless paused. Turning it on restarts title music on the title,
        // or match music in a round whose match has not ended. It saves at once, and the settings
        // screen repaints to show the value.
        if ((GameMidlet.triggeredKeys & 2) != 0 && !GameMidlet.paused) {
            flags[1] = !flags[1];
            GameMidlet.musicOn = !GameMidlet.musicOn;
            
            if(!GameMidlet.musicOn) {
                stopAllMusic();
                musicPlaying = false;
            } else {
                if(screenState == 2) {
                    startMusic(0);
                    musicPlaying = true;
                } else if (screenState == 4 && !lost) startMusic(1);
            }
            
            saveSettings(false, false);
            if (screenState == 8)  needRedraw = true;
        }
        GameMidlet.graphics.setFont(font);
        
        switch (screenState) {
        case -1:
            // The left soft key asks the platform to open the MIDlet-Download-URL property, then
            // exits; the right one only exits.
            if ((GameMidlet.pendingAction & GameMidlet.CMD_LEFT) != 0) {
                try {
                    platformRequest(getAppProperty("MIDlet-Download-URL"));
                } catch (Exception e) {}
                destroyApp(false);
                notifyDestroyed();
            } else if ((GameMidlet.pendingAction & GameMidlet.CMD_RIGHT) != 0) {
                destroyApp(false);
                notifyDestroyed();
            }
            break;
        case 0:
        	GameMidlet.graphics.setFont(Font.getDefaultFont());
            // One-shot: draws the screen, sets the soft keys and then waits in state -1.
            GameScreens.showTrialEnd();
            GameMidlet.setSoftKeys("是", "否");
            screenState = -1;
            break;
        case 1:
            if (runLoading()) {
                // startCount grows with each completed load; the constructor reads it to choose
                // the first state.
                startCount++;
                finishLoading();
                screenState = 2;
                helpPage = 0;
                selection = 0;
                GameMidlet.logo = null;
                GameMidlet.setSoftKeys(null, "結束");
            }
            break;
        case 2:
            if (updateTitle()) {
                screenState = 3;
                selection = 0;
                GameMidlet.setSoftKeys(null, null);
            }
            break;
        case 3:
            switch (updateMainMenu()) {
            case 0:
                // animFrame 0 makes updateRound state 0 load panels and either set up level 0 or
                // play the animation.
                animFrame = 0;
                animOffset = 0;
                screenState = 4;
                break;
            case 1:
                screenState = 8;
                selection = 2;
                break;
            case 2:
                screenState = 2;
                helpPage = 0;
                selection = 0;
                GameMidlet.setSoftKeys(null, "結束");
                break;
            case 3:
                destroyApp(false);
                notifyDestroyed();
                break;
            }
            break;
        case 4:
            switch (updateRound()) {
            // Result 0 is a match with loser 0. After addScore, level 5 starts the ending with
            // timer 1, so its first step comes at 15; otherwise panels reload and state 0 runs the
            // animation or spin, depending on animFrame.
            case 0:
                roundState = 0;
                needRedraw = true;
                // Level 5 is reached only through a win at level 4 in addScore.
                if (level == 5) {
                    screenState = 6;
                    loadEndingImages(1);
                    timer = 1;
                    stage = 0;
                    copiedStage = 0;
                } else
                    loadPanels();
                break;
            // Result 1 leads to the picker, whose background needs loadMenuImages(2).
            case 1:
                roundState = 0;
                selection = 0;
                needRedraw = true;
                screenState = 5;
                loadMenuImages(2);
                break;
            case -2:
                roundState = 0;
                needRedraw = true;
                screenState = 2;
                helpPage = 0;
                selection = 0;
                loadMenuImages(1);
                GameMidlet.setSoftKeys(null, "結束");
                break;
            }
            break;
        case 5:
            switch (confirmChoice()) {
            // Choice 0 records the score as a high-score candidate, sets it to 0 and plays on with
            // level and filled slots kept.
            case 0:
                screenState = 4;
                loadPanels();
                saveSettings(false, true);
                score = 0;
                break;
            case 1:
                screenState = 2;
                helpPage = 0;
                selection = 0;
                saveSettings(false, true);
                loadMenuImages(1);
                resetGame();
                GameMidlet.setSoftKeys(null, "結束");
                break;
            case 99:
            	break;
            }
            break;
        case 6:
            if (showEnding()) {
                screenState = 2;
                helpPage = 0;
                selection = 0;
                saveSettings(false, true);
                loadMenuImages(1);
                resetGame();
                GameMidlet.setSoftKeys(null, "結束");
            }
            break;
        case 8:
            if (updateSettingsMenu()) {
                screenState = 3;
                selection = 0;
                saveSettings(false, false);
            }
            break;
        }
    }

    /**
     * The size of dst sets the frame size, and src is read row by row. A 120-px-wide src and a
     * 30x30 dst give four frames per row, so frame 5 is drawn at -30, -30. dst must be mutable to
     * get a Graphics, which resetImages ensures through createImage.
     */
    static void copyFrame(Image src, Image dst, int frame) {
        int width = dst.getWidth();
        int height = dst.getHeight();
        int framesPerRow = src.getWidth() / width;
        dst.getGraphics().drawImage(src, -width * (frame % framesPerRow), -height * (frame / framesPerRow), Graphics.TOP | Graphics.LEFT);
    }

    // A pair is generated on the first request for an index and handed out again on the next one.
    public static int nextRandom(int i, int[] output) {
        if (seenFlags[i])
            seenFlags[i] = false;
        else {
            // Both colors fall in 0..4.
            pairColors[i][0] = (byte)GameMidlet.randomInt(5);
            pairColors[i][1] = (byte)GameMidlet.randomInt(5);
            seenFlags[i] = true;
        }
        output[0] = pairColors[i][0];
        output[1] = pairColors[i][1];
        // The returned index wraps with 0x7F, so callers step through 0..127 and back to 0,
        // matching the 128 entries of pairColors and seenFlags. For example, i = 127 returns 0.
        return ((i + 1) & 0x7F);
    }

    /**
     * Stops only player 1, the match music; pausing uses it.
     */
    static void stopEndingMusic() {
        try {
            if (GameMidlet.players[1] != null) GameMidlet.players[1].stop();
        } catch (MediaException me) {
            System.out.println("Error in mediaexception");
        }
    }

    static void startMusic(int index) {
    	try {
            // Other music is stopped first. Start is called only when sound is on and the player
            // was created in loading and is not already started.
            stopAllMusic();
            if(GameMidlet.musicOn && GameMidlet.players[index] != null && GameMidlet.players[index].getState() != Player.STARTED) GameMidlet.players[index].start();
        } catch (MediaException me) {}
    }

    /**
     * Restarts player 1 without stopping other players or checking its state.
     */
    static void resumeMusic() {
        try {
            if (GameMidlet.musicOn && GameMidlet.players[1] != null)
                GameMidlet.players[1].start();
        } catch (MediaException me) {}
    }

    static void setScore(int newScore) {
        score = newScore;
    }

    /**
     * Stops only players in the STARTED state; an error is printed and ends the loop.
     */
    static void stopAllMusic() {
        try {
            for (int j = 0; j < 2; j++)
                if (GameMidlet.players[j] != null && GameMidlet.players[j].getState() == Player.STARTED)
                    GameMidlet.players[j].stop();
        } catch (MediaException me) {
            System.out.println("Error in stopping media");
        }
    }

    // Applies the score of a finished round to the experience and level progress.
    public static void addScore(int score, boolean won) {
        // The score is capped at 999999999 before use.
        if(score > 999999999) 
            score = 999999999;
        // roundEnded makes later calls in the same round do nothing until pickNextSlot clears it.
        if (!roundEnded) {
            pendingCount = 0;
            roundEnded = true;
            setScore(score);
            scoreGain = score - startScore;
            // At level 4 a win moves to level 5 without touching the counters. render reacts to
            // level 5 by starting the ending screens.
            if (won && level == 4)
                level++;
            else {
                // Example with a win at level 0: remaining 15000, gain 18000. remaining becomes
                // 15000 + 20000 = 35000 and level becomes 1. Then the subtraction below leaves 17000,
                // so the 3000 excess counts toward the new span.
                if (remaining <= scoreGain) {
                    if (won) {
                        if (level < 3) {
                            // overflow is either 0 or the negative excess stored below while
                            // remaining was held at 1. Adding overflow - 1 restores the true
                            // deficit. Example at level 0: remaining 1, overflow -500 gives 1 +
                            // (35000 - 15000) - 501 = 19500, the next span less the 500 already
                            // earned, before this round's gain is subtracted below.
                            remaining = remaining + (expLevels[level + 1] - expLevels[level] + (overflow == 0 ? 0 : overflow - 1));
                            overflow = 0;
                        }
                        level++;
                        animFrame = 0;
                        animOffset = 0;
                    } else
                        scoreGain = remaining - 1;
                }
                if (level < 4) {
                    remaining -= scoreGain;
                    if (remaining < 0) {
                        // The excess is kept as a negative overflow while remaining stays at 1;
                        // the next level-up adds it back.
                        overflow = remaining;
                        remaining = 1;
                    }
                    totalExp += scoreGain;
                    // pendingCount counts the unfilled slots of the level now current, which may
                    // have just increased.
                    for (int j = 0; j < groupSlots[level].length; j++)
                        if (!filled[groupSlots[level][j]])
                            pendingCount++;
                    // With every slot filled, level rises; below 4, remaining becomes the new span
                    // and totalExp the previous threshold. After level 1 is filled, level 2 has
                    // remaining 20000 and totalExp 35000. Reaching 4 this way resets neither the
                    // counters nor the animation.
                    if (pendingCount == 0 && ++level < 4) {
                        remaining = expLevels[level]
                                - expLevels[level - 1];
                        totalExp = expLevels[level - 1];
                        animFrame = 0;
                        animOffset = 0;
                    }
                } else
                    return;
            }
        }
    }
}
