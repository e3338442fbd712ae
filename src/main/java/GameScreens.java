import javax.microedition.lcdui.Graphics;

public abstract class GameScreens extends GameMidlet {

    /** Loading bar progress, capped at 256 */
    private static int loadProgress;

    static int startCount = 0;

    /**
     * Ready this start's loading screen, so the bar starts empty.
     */
    protected static void initScreen() {
        loadProgress = 0;
    }

    /**
     * Loading is over, so the intro is done.
     */
    protected static void finishLoading() {
        introDone = true;
    }

    /**
     * Show trial end screen with purchase prompt.
     */
    protected static void showTrialEnd() {
        graphics.setColor(COLOR_BG);
        graphics.fillRect(0, 0, 150, 150);
        drawCenteredText(COLOR_TEXT, "試玩結束", 50);
        drawCenteredText(COLOR_TEXT, "下載正式版本？", 90);
    }

    /**
     * Draw loading screen with logo and progress bar.
     */
    protected static void drawLoading(int chunkSize) {
        // Chunks add up toward a full bar at 256.
        loadProgress += chunkSize;
        if (loadProgress > 256) {
            loadProgress = 256;
        }
        graphics.setColor(COLOR_BG);
        graphics.fillRect(0, 0, 150, 150);
        graphics.drawImage(logo, 75, 25, Graphics.HCENTER | Graphics.VCENTER);
        drawCenteredText(COLOR_TEXT, "ACME GAMES INC", 50);
        drawCenteredText(COLOR_TEXT, "載入中...", 95);
        drawCenteredText(COLOR_TEXT, "(D)Example Soft (P)Sample Works", 130);
        // Border 66x10 centred on x=75, with a 64x8 fill inside. For example, progress 128 fills
        // 128*64/256 = 32 pixels.
        graphics.fillRect(42, 75, 66, 10);
        graphics.setColor(0xFF8040);
        graphics.fillRect(43, 76, loadProgress * 64 / 256, 8);
    }
}
