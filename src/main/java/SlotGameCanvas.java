/*
 * Runs a server-driven slot game with three columns and four rows on one MIDP canvas, and keeps
 * all of its state in static fields that every method shares. resetGame and loadAssets start a
 * session: they load the images and send a request carrying the credentials. processServerReply
 * decodes each reply into staged values such as newCredits, initialCells and lineBetOptions, which
 * dealReels and prepareRound then apply to the live round. updateGame advances gameState one frame
 * step at a time, sending the spin request and playing the stop, win, bonus and nudge sequences.
 * keyPressed and pointerPressed only record a pendingKey, which handlePendingKey later acts on.
 * paint draws through a back buffer, with paintScene choosing what to show from lastState,
 * gameState and the frame counter.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slot game canvas.
 * Contains the full gameplay loop, rendering, input handling and state updates.
 */
public final class SlotGameCanvas extends Canvas {
    /**
     * Set by the constructor so that the static methods can reach the midlet for messages, sounds,
     * settings and the menu.
     */
    private static Midlet midlet;
    /**
     * Lets the static loadAssets repaint this canvas and make it the current displayable.
     */
    private static SlotGameCanvas instance;
    /**
     * All images are loaded together in loadAssets and set to null in releaseResources. paintScene
     * draws from them in lastState 2, 3 and 5; a missing image throws inside its try block and
     * ends that frame's drawing.
     */
    private static Image background;
    private static Image blankImage;
    /**
     * A vertical strip of button sprites, each buttonHeight tall. paintScene picks a row by
     * multiplying buttonHeight by 0, 2, 3, 4, 5 or 6.
     */
    private static Image buttonsImage;
    /**
     * Reel frames placed side by side, each reelFrameWidth wide, used for columns that are still
     * spinning in states 4 and 5.
     */
    private static Image fallImage;
    private static Image logoAnimImage;
    private static Image newFallImage;
    /**
     * Overlay panels stacked msgHeight apart. Row 0 is used on the jackpot screen, row 1 in state
     * 7, row 2 for the hold prompt and row 3 for the nudge prompt.
     */
    private static Image msgsImage;
    /**
     * Glyphs digitWidth wide: glyph d for d from 0 to 9 sits at d * digitWidth, and glyph 10 is
     * drawn between the whole and fractional digits of the bonus and credit displays.
     */
    private static Image numbersImage;
    /**
     * Cards cardWidth wide, one column per bet level. Column 0 is used for 50, column 1 for 100,
     * column 3 for 200, and column 4 for a winning line.
     */
    private static Image paylinesImage;
    private static Image payoutsImage;
    private static Image spinAnimImage;
    private static Image spinPressImage;
    /**
     * Two symbols per sprite row: symbol s sits at x = (s-1)%2 * symbolWidth and y = (s-1)/2 *
     * symbolHeight. For example, symbol 5 comes from (0, 98). symbolsImage02 uses the same layout
     * and is drawn over winning cells.
     */
    private static Image symbolsImage01;
    private static Image symbolsImage02;
    /**
     * A sheet with four entries per row, indexed by nudgesLeft - 1. topDisplayXImage has the same
     * layout and is shown on odd frames.
     */
    private static Image topDisplayImage;
    private static Image topDisplayXImage;
    private static Image waitImage;
    private static Image xAnimImage;
    /**
     * The whole scene is drawn into this off-screen image and copied to the screen in a single
     * drawImage. paint recreates it whenever the canvas size changes.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static boolean running = true;
    public static boolean ready = true;
    /** 0 - none, 1 - loading, 2 - game, 3 - payout table, 5 - first frame after loading. */
    public static int screenState = 0;
    /**
     * The state paint actually draws. loadAssets copies it from screenState, so a new screenState
     * shows only after the next loadAssets call.
     */
    private static int lastState = 0;
    /**
     * Set when keyPressed accepts a key, so later keys are ignored until something clears it.
     * resetGame sets it and releaseResources clears it.
     */
    public static boolean inputLocked;
    /**
     * Raised together with pendingKey, to signal that a deferred action or a redraw is waiting.
     */
    public static boolean repaintPending;
    public static boolean firstRun;
    /**
     * The key code chosen by keyPressed or pointerPressed for handlePendingKey. Digit codes are 48
     * to 57, 42 is star and 35 is pound; 0 means redraw only and -1 means nothing matched.
     */
    private static int pendingKey;
    /**
     * Makes loadAssets call setCurrent only on the first pass with screenState 5 after resetGame.
     */
    private static boolean needsSetCurrent;
    /**
     * Selects which anchor pair paint uses, and makes any key close the table instead of acting on
     * the game.
     */
    public static boolean payoutTableOpen;
    /**
     * The balance, in hundredths of a displayed unit. It changes only by copying the server's
     * newCredits or by adding local line wins from nudges.
     */
    private static int credits;
    private static int newCredits;
    /**
     * The balance recorded by dealReels before the reply's credits are applied. Mode 2 derives its
     * win from the difference.
     */
    private static int creditsBeforeSpin;
    /**
     * mode is the applied copy of serverMode. Mode 1 turns on the bonus flashing and state 7. Mode
     * 2 fills nextCells only with 1 or 8 and takes the win from the change in credits.
     */
    private static int mode;
    private static int serverMode;
    /**
     * holdEnabled allows toggling holds this round, and holdActive keeps the hold prompt up until
     * a key or tap dismisses it. holdOption is the value staged from the reply.
     */
    private static int holdEnabled;
    private static int holdOption;
    private static int holdActive;
    /**
     * nudgeCount is the number granted this round and nudgesLeft the number still usable.
     * nudgeActive shows the nudge prompt and nudgeEnabled shows the nudge counter. nudgeOption is
     * the value staged from the reply.
     */
    private static int nudgeCount;
    private static int nudgeOption;
    private static int nudgesLeft;
    private static int nudgeActive;
    private static int nudgeEnabled;
    /**
     * The column (1 to 3) nudged most recently, or 0 when there was no nudge. scoreLine and
     * scoreBonusLine use it to count only combinations that involve that column.
     */
    private static int nudgeReel;
    /** Winnings for current session. */
    public static int sessionWin;
    /**
     * The bonus won in this session, accumulated alongside sessionWin. Both are re-added on
     * session start when nudges were pending, and cleared on the next spin.
     */
    public static int sessionBonus;
    /**
     * The nudges remaining and the column digits already nudged, both saved after every nudge so
     * that the session-start reply can restore and replay them.
     */
    public static int savedRemaining;
    public static String savedNudges;
    /**
     * jackpot is the displayed value in hundredths, and newJackpot is its staged copy from the
     * reply. jackpotFlag is 1 when the reply awards the jackpot, which calculateWins adds to the
     * win.
     */
    private static int jackpot;
    private static int newJackpot;
    private static int jackpotFlag;
    /**
     * The grid in row-major order with three columns: index = row * 3 + column. Cells 0 to 11 are
     * the four visible rows, and 12 to 32 are further rows that nudges shift into view. Values 1
     * to 8 select symbol sprites.
     */
    private static int[] cellSymbols = new int[33];
    /**
     * Random filler symbols drawn above a column while it settles in state 5. On the idle screen,
     * state 2 changes one of these cells on every paint.
     */
    private static int[] nextCells = new int[33];
    /**
     * 1 for each cell that is part of a win, used to flash those cells in state 6. dealReels and
     * calculateWins clear it.
     */
    private static int[] cellWinMask = new int[33];
    /**
     * Symbols decoded from the reply, one digit per cell. dealReels copies them into cellSymbols.
     */
    private static int[] initialCells = new int[33];
    /**
     * The bet per row, in hundredths: 0, 50, 100 or 200. lineBetOptions holds the bets proposed by
     * the server, and handlePendingKey also uses it as scratch space while cycling a bet.
     */
    private static int[] lineBets = new int[4];
    private static int[] lineBetOptions = new int[4];
    /**
     * 1 for each held column. In states 4 and 5 a held column keeps its symbols, and the held set
     * is sent with the spin request.
     */
    private static int[] holdFlags = new int[3];
    /**
     * 1 for each row that won, drawn with the highlight card in state 6.
     */
    private static int[] lineWinFlags = new int[4];
    /**
     * Column digits '1' to '3', one per nudge used this round. The log is sent with the next spin
     * request and saved so it can be replayed.
     */
    private static StringBuffer nudgeLog;
    /**
     * showBetText shows the total bet after a bet key and is cleared after two frames.
     * showSpinBetText shows it during the press animation of state 3.
     */
    private static boolean showBetText;
    private static boolean showSpinBetText;
    /**
     * While true, calculateWins and calculateBonusWins return 0. It is set for the session-start
     * reply and cleared at the end of prepareRound and in the nudge step.
     */
    private static boolean spinResolved;
    // Layout anchors used when the screen is smaller than the layout: 1 = top/left, 2 = bottom/right.
    // normal* place the game, alt* the payout table.
    private static int normalLayoutY = 2;
    private static int altLayoutY = 2;
    private static int normalLayoutX = 2;
    private static int altLayoutX = 2;
    /**
     * jackpotAwarded comes from the last calculateWins call. jackpotWaiting keeps the jackpot
     * screen up in state 2 until a key arrives after the cooldown.
     */
    private static boolean jackpotWaiting;
    private static boolean jackpotAwarded;
    /**
     * pendingWin is the amount shown in state 6, and pendingBonus is the bonus part of the last
     * nudge score. bonusBank is the bonus total drawn in the side box, with newBonusBank as its
     * staged copy.
     */
    private static int pendingWin;
    private static int pendingBonus;
    private static int bonusBank;
    private static int newBonusBank;
    /**
     * The text shown by the message box in state 8.
     */
    private static String infoMessage;
    /**
     * When the last spin or reset happened. processServerReply uses it to measure reply latency.
     */
    private static long lastBetTime = 0L;
    /**
     * The time of the last frame step. When it is 0, the next updateGame call only restarts
     * timing.
     */
    private static long stepTimer = 0L;
    /**
     * 0 means no round yet, 1 waiting for the player, 2 idle or jackpot screen, 3 spin press, 4
     * waiting for the reply, 5 reels stopping, 6 win, 7 bonus message, 8 info message, 10 help
     * overlay and 11 nudge step.
     */
    public static int gameState = 0;
    /**
     * The length of one frame in milliseconds, indexed by gameState. It must cover every state
     * reached before updateGame runs.
     */
    public static long[] frameDurations = new long[0];
    /**
     * Counts frame steps within the current gameState. Blinking effects test its parity, and the
     * animations in states 2 and 5 use it as an index.
     */
    private static int frame = 0;
    private static Random rng;
    public static long frameDelay = 100L;
    /**
     * Set on the first tick of state 1, and reset to 0 by input. After idleTimeoutMs (60 s), state
     * 2 starts.
     */
    private static long idleStart;
    private static long idleTimeoutMs = 60000L;
    private static long idleWarnMs = 30000L;
    /**
     * The minimum time in milliseconds since idleStart before a key may dismiss the jackpot
     * screen.
     */
    private static long inputCooldownMs = 8000L;
    /**
     * Set by setServerReply to flag that a reply is waiting to be processed; releaseResources
     * clears it.
     */
    public static boolean hasMessage;
    /** Last server reply. */
    private static String serverReply;
    /**
     * The top-left corner of the 240x320 layout on the canvas. It is negative when the screen is
     * smaller than the layout and the layout is anchored to the right or bottom.
     */
    private static int originX;
    private static int originY;
    /**
     * A snapshot of the canvas size taken in paint. drawSprite restores the clip to it, and
     * overlays centre on it on small screens.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * The fixed layout size that every coordinate below refers to.
     */
    private static int designWidth = 240;
    private static int designHeight = 320;
    private static int symbolWidth = 56;
    private static int symbolHeight = 49;
    /**
     * Cell positions indexed as in cellSymbols. The three columns lie 56 apart and the four rows
     * 49 apart, matching the symbol size, so the grid covers 168x196 from (36, 71).
     */
    private static int[] cellXs = new int[] { 36, 92, 148, 36, 92, 148, 36, 92, 148, 36, 92, 148 };
    private static int[] cellYs = new int[] { 71, 71, 71, 120, 120, 120, 169, 169, 169, 218, 218, 218 };
    private static int digitWidth = 16;
    private static int digitHeight = 24;
    /**
     * The first jackpot digit. Digit i sits at digitsX + i * (digitWidth + digitGap); for example,
     * digit 2 sits at 63 + 32 + 6 = 101.
     */
    private static int digitsX = 63;
    private static int digitsY = 39;
    private static int digitGap = 3;
    /**
     * Six credit slots. Slot 4 receives glyph 10 in the fractional form, and slot 5 the fractional
     * digit.
     */
    private static int[] creditDigitXs = new int[] { 44, 66, 100, 120, 156, 176 };
    private static int[] creditDigitYs = new int[] { 280, 280, 280, 280, 280, 280 };
    /**
     * The three hold and nudge buttons, one under each column.
     */
    private static int[] holdXs = new int[] { 38, 94, 150 };
    private static int[] holdYs = new int[] { 276, 276, 276 };
    private static int buttonWidth = 51;
    private static int buttonHeight = 32;
    /**
     * Three stacked slots for bonus digits. bonusPoint1 and bonusPoint2 place glyph 10 between
     * slots 0 and 1, or between slots 1 and 2.
     */
    private static int[] bonusDigitXs = new int[] { 217, 217, 217 };
    private static int[] bonusDigitYs = new int[] { 122, 156, 189 };
    private static int bonusPoint1X = 226;
    private static int bonusPoint1Y = 131;
    private static int bonusPoint2X = 226;
    private static int bonusPoint2Y = 164;
    /**
     * Bet cards at the left edge, 11 pixels below the top of each row.
     */
    private static int[] lineXOffsets = new int[] { 1, 1, 1, 1 };
    private static int[] lineYOffsets = new int[] { 82, 131, 180, 229 };
    private static int cardWidth = 26;
    private static int cardHeight = 26;
    /**
     * Where the spin press and spin animation images go. The spin animation's partner image is
     * drawn at xAnimY, at the left edge.
     */
    private static int spinImageX = 203;
    private static int spinImageY = 268;
    private static int spinPressWidth = 37;
    private static int spinPressHeight = 45;
    private static int xAnimX = 0;
    private static int xAnimY = 268;
    /**
     * The animated logo, drawn in states 6 and 7 from frames logoHeight tall.
     */
    private static int logoX = 44;
    private static int logoY = 6;
    private static int logoWidth = 144;
    private static int logoHeight = 27;
    /**
     * The size of one overlay panel, which is centred in the reel area.
     */
    private static int msgWidth = 168;
    private static int msgHeight = 74;
    /**
     * The top-left corner of the bonus box that blankImage covers.
     */
    private static int bonusBoxX = 204;
    private static int bonusBoxY = 89;
    /**
     * The top-left corner of each column for the fall frames. reelFrameHeight 196 equals four rows
     * of 49.
     */
    private static int[] reelXs = new int[] { 36, 92, 148 };
    private static int[] reelYs = new int[] { 71, 71, 71 };
    private static int reelFrameWidth = 56;
    private static int reelFrameHeight = 196;
    /**
     * The hit box of the spin button, also framed on the help overlay.
     */
    private static int spinBtnX = 203;
    private static int spinBtnY = 267;
    private static int spinBtnWidth = 37;
    private static int spinBtnHeight = 47;
    /**
     * The hit box of the menu button at the bottom-left corner.
     */
    private static int menuBtnX = 0;
    private static int menuBtnY = 267;
    private static int menuBtnWidth = 37;
    private static int menuBtnHeight = 47;
    /**
     * The reel area, 3 x 56 by 4 x 49. Taps there open the payout table, and overlays and message
     * panels centre on it.
     */
    private static int centerBtnX = 36;
    private static int centerBtnY = 71;
    private static int centerBtnWidth = 168;
    private static int centerBtnHeight = 196;
    /**
     * Where the nudge counter sprite is drawn.
     */
    private static int topDisplayX = 205;
    private static int topDisplayY = 21;
    private static int topDisplayWidth = 35;
    private static int topDisplayHeight = 42;

    /**
     * Each construction overwrites the static midlet and instance fields, so all state is shared
     * by whichever canvas was built last.
     */
    public SlotGameCanvas(Midlet midlet) {
        SlotGameCanvas.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
    }

    /**
     * Prepares a new session: it resets the anchors, bets, holds and flags, and sets screenState 1
     * so that the next loadAssets call loads images and sends the opening request.
     */
    public static void resetGame() {
        normalLayoutY = 2;
        altLayoutY = 2;
        normalLayoutX = 2;
        altLayoutX = 2;
        // A sequence number of 0 tells processServerReply to decrypt the next reply with the key
        // derived from the password alone.
        Midlet.sequenceNumber = 0;
        int bet = 0;
        while (bet < 4) {
            lineBets[bet] = 0;
            lineBetOptions[bet] = 0;
            lineWinFlags[bet] = 0;
            bet++;
        }
        for (int hold = 0; hold < 3; hold++) {
            holdFlags[hold] = 0;
        }
        gameState = 0;
        // A fresh generator is made on every reset, because releaseResources sets rng to null.
        rng = new Random();
        needsSetCurrent = true;
        // Input stays locked from here until something clears inputLocked, so keys pressed during
        // loading are ignored.
        inputLocked = true;
        repaintPending = false;
        firstRun = true;
        payoutTableOpen = false;
        showBetText = false;
        showSpinBetText = false;
        // lastState and screenState both become 1, so paint draws nothing of the game until
        // loading finishes.
        lastState = 1;
        screenState = 1;
        ready = false;
        lastBetTime = System.currentTimeMillis();
    }

    /**
     * Acts on screenState. State 1 loads every image and sends the opening request; state 5
     * repaints and makes the canvas current once; states 2 and 3 just repaint and serve the
     * repaint at once.
     */
    public static void loadAssets() {
        System.gc();
        // This is the only place lastState is set outside resetGame, so paint shows the state that
        // held at the last call.
        lastState = screenState;
        if (screenState == 1) {
            System.gc();
            try {
                background = Image.createImage("/img/bck.png");
                // A blank mutable image exactly covering the bonus digits: 240 - 204 = 36 wide and
                // 189 + 24 - 89 = 124 tall.
                blankImage = Image.createImage(designWidth - bonusBoxX, bonusDigitYs[2] + digitHeight - bonusBoxY);
                buttonsImage = Image.createImage("/img/buttons.png");
                fallImage = Image.createImage("/img/fall.png");
                logoAnimImage = Image.createImage("/img/logoanim.png");
                newFallImage = Image.createImage("/img/newfall.png");
                msgsImage = Image.createImage("/img/msgs2.png");
                numbersImage = Image.createImage("/img/numbers.png");
                paylinesImage = Image.createImage("/img/paylines.png");
                spinAnimImage = Image.createImage("/img/s_anim.png");
                spinPressImage = Image.createImage("/img/s_press.png");
                symbolsImage01 = Image.createImage("/img/symbols01.png");
                symbolsImage02 = Image.createImage("/img/symbols02.png");
                topDisplayImage = Image.createImage("/img/topdisplay.png");
                topDisplayXImage = Image.createImage("/img/topdisplayx.png");
                waitImage = Image.createImage("/img/wait.png");
                xAnimImage = Image.createImage("/img/x_anim.png");
                payoutsImage = Image.createImage("/img/payouts.png");
            } catch (Exception e) {
                // If any image fails, everything is released and the error shown, and the request
                // is not sent.
                releaseResources();
                midlet.showMessage(0, Midlet.getText(""), "doAction 1 " + e.toString());
                return;
            }
            System.gc();
            // The opening request. It sends the credentials encrypted under keys made from fixed
            // names, plus a hash value keyed on the password. While gameState is still 0,
            // processServerReply treats the reply as the session start.
            StringBuffer payload = new StringBuffer("opcode=8");
            payload.append("&version=");
            payload.append(Midlet.version);
            payload.append("&phone_id=");
            payload.append(Midlet.phoneId);
            payload.append("&username=");
            payload.append(Midlet.encrypt(Midlet.makeKey("username"), Midlet.username));
            payload.append("&password=");
            payload.append(Midlet.encrypt(Midlet.makeKey("password"), Midlet.password));
            payload.append("&game_id=");
            payload.append(Midlet.gameId);
            payload.append("&lang_id=");
            payload.append(Midlet.langId);
            payload.append("&hash=");
            payload.append(Midlet.encrypt(Midlet.makeKey(Midlet.password),
                    Midlet.password + Midlet.username.toUpperCase() + Midlet.version + Midlet.langId));
            payload.append("" + Midlet.queryParams);
            payload.append("" + Midlet.querySuffix);
            ServerConnection.send(1, payload.toString());
        } else if (screenState != 2 && screenState != 3) {
            // Screen 5 is reached after the session-start reply. It draws the first frame, then
            // switches the display to this canvas once.
            if (screenState == 5) {
                instance.repaint();
                instance.serviceRepaints();
                if (needsSetCurrent) {
                    Midlet.display.setCurrent(instance);
                    needsSetCurrent = false;
                }
            }
        } else {
            // In the game and the payout table, repaints are forced to complete before the method
            // returns.
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public final void paint(Graphics g) {
        // The back buffer is rebuilt on first use or when the canvas size differs from it, so the
        // blit always covers the screen.
        if (backGraphics == null || backBuffer == null || backBuffer.getWidth() != getWidth() || backBuffer.getHeight() != getHeight()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }

        // When the screen is narrower than 240, originX = width - 240 aligns the layout's right
        // edge with the screen. Otherwise the layout is centred. For example, width 176 gives -64,
        // and width 260 gives 10.
        originX = getWidth() - designWidth < 0 ? getWidth() - designWidth : ((getWidth() - designWidth) / 2);
        originY = getHeight() - designHeight < 0 ? getHeight() - designHeight : ((getHeight() - designHeight) / 2);

        // An anchor of 1 pins the left or top edge (origin 0), and 2 pins the right or bottom
        // edge. The payout table and the game keep separate anchors, so panning one leaves the
        // other alone.
        if (payoutTableOpen && altLayoutX == 1) originX = getWidth() - designWidth < 0 ? 0 : ((getWidth() - designWidth) / 2);
        if (payoutTableOpen && altLayoutX == 2) originX = getWidth() - designWidth < 0 ? getWidth() - designWidth : ((getWidth() - designWidth) / 2);
        if (payoutTableOpen && altLayoutY == 1) originY = getHeight() - designHeight < 0 ? 0 : ((getHeight() - designHeight) / 2);
        if (payoutTableOpen && altLayoutY == 2) originY = getHeight() - designHeight < 0 ? getHeight() - designHeight : ((getHeight() - designHeight) / 2);
        if (!payoutTableOpen && normalLayoutX == 1) originX = getWidth() - designWidth < 0 ? 0 : ((getWidth() - designWidth) / 2);
        if (!payoutTableOpen && normalLayoutX == 2) originX = getWidth() - designWidth < 0 ? getWidth() - designWidth : ((getWidth() - designWidth) / 2);
        if (!payoutTableOpen && normalLayoutY == 1) originY = getHeight() - designHeight < 0 ? 0 : ((getHeight() - designHeight) / 2);
        if (!payoutTableOpen && normalLayoutY == 2) originY = getHeight() - designHeight < 0 ? getHeight() - designHeight : ((getHeight() - designHeight) / 2);

        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The whole buffer is cleared to black, so areas outside the layout stay black.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, getWidth(), getHeight());
        // lastState, not screenState, picks the scene, so the drawing follows loadAssets.
        paintScene(backGraphics, originX, originY, lastState);
        // Anchor 20 is the MIDP TOP | LEFT, used for every draw in this class.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Draws one frame in a fixed order, with later layers covering earlier ones. States 2 and 5
     * draw the game and state 3 the payout table.
     */
    private static void paintScene(Graphics g, int originX, int originY, int state) {
        try {
            if (state == 2 || state == 5) {
                g.setColor(0);
                g.fillRect(originX, originY, 240, 320);
                g.drawImage(background, originX, originY, 20);
                // The jackpot is drawn as six digits from 10^7 down to 10^2, so the hundredths are
                // dropped and leading zeros are kept. For example, 12345600 shows 123456 and 500
                // shows 000005.
                int power = 10000000;
                int digit = 0;
                for (digit = 0; digit < 6; digit++) {
                    drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + digitsX + digit * digitWidth + digit * digitGap, originY + digitsY, jackpot / power % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                    power /= 10;
                }

                // In bonus mode during states 1 and 11, the blank box covers the bonus digits on
                // even frames.
                if (mode == 1 && (gameState == 1 || gameState == 11) && frame % 2 == 0) {
                    g.drawImage(blankImage, originX + bonusBoxX, originY + bonusBoxY, 20);
                }

                // In bonus mode during states 1 and 11, the digits are drawn only on even frames;
                // everywhere else they are drawn on every frame.
                if (mode == 1 && (gameState == 1 || gameState == 11) && frame % 2 == 0 || mode != 1 || gameState != 1 && gameState != 11) {
                    power = 10000;
                    boolean nonZeroSeen = false;
                    int drawIndex = 0;
                    // The three passes cover the 10^4, 10^3 and 10^2 places. Leading zeros are
                    // skipped, but the last place is always drawn, and drawIndex packs the digits
                    // into the top slots. For example, 1250 draws 1 in slot 0 and 2 in slot 1.
                    for (int idx = 0; idx < 3; idx++) {
                        if (bonusBank / power % 10 > 0) {
                            nonZeroSeen = true;
                        }
                        if (nonZeroSeen || idx == 2) {
                            drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + bonusDigitXs[drawIndex], originY + bonusDigitYs[drawIndex], bonusBank / power % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                            drawIndex++;
                        }
                        // Below 1000 with nonzero hundredths, glyph 10 and the tenths digit go
                        // after slot 0. For example, 550 shows 5 in slot 0, glyph 10 at point 1
                        // and 5 in slot 1.
                        if (idx == 0 && bonusBank < 1000 && bonusBank / 100 * 100 != bonusBank) {
                            drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + bonusPoint1X, originY + bonusPoint1Y, 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                            drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + bonusDigitXs[1], originY + bonusDigitYs[1], bonusBank / 10 % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                        }
                        // Between 1000 and 10000, glyph 10 and the tenths digit go after slot 1
                        // instead. For example, 1250 shows 1 and 2, then glyph 10 at point 2 and 5
                        // in slot 2.
                        if (idx == 0 && bonusBank > 1000 && bonusBank < 10000 && bonusBank / 100 * 100 != bonusBank) {
                            drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + bonusPoint2X, originY + bonusPoint2Y, 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                            drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + bonusDigitXs[2], originY + bonusDigitYs[2], bonusBank / 10 % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                        }
                        power /= 10;
                    }
                }

                // Credits and the base hold buttons are hidden during states 4 and 5, and during
                // the idle screen unless it shows the jackpot.
                if (gameState != 4 && gameState != 5 && (gameState != 2 || jackpotWaiting)) {
                    int payoutIndex = 0;
                    for (payoutIndex = 0; payoutIndex < 3; payoutIndex++) {
                        drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[payoutIndex], originY + holdYs[payoutIndex], 0, 6 * buttonHeight, buttonWidth, buttonHeight, 20);
                    }

                    // With nonzero hundredths below 1000000, the places from 10^5 to 10^2 are
                    // drawn (skipping leading zeros only in positions 0 to 2), then glyph 10 and
                    // the tenths digit. For example, 12350 fills slots 1 to 3 with 123, slot 4
                    // with glyph 10 and slot 5 with 5.
                    if (credits < 1000000 && credits / 100 * 100 != credits) {
                        power = 100000;
                        boolean leadingZeroTrim = true;
                        int position = 0;
                        while (position < 5) {
                            if (!leadingZeroTrim || position >= 3 || credits / power % 10 != 0) {
                                leadingZeroTrim = false;
                                if (position == 4) {
                                    drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + creditDigitXs[position], originY + creditDigitYs[position], 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                                    drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + creditDigitXs[position + 1], originY + creditDigitYs[position + 1], (credits / power % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                                } else {
                                    drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + creditDigitXs[position], originY + creditDigitYs[position], (credits / power % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                                }
                            }
                            position++;
                            power /= 10;
                        }
                    } else {
                        // Otherwise, the places from 10^7 to 10^2 are drawn, skipping leading
                        // zeros except in the last slot. For example, 500 shows a single 5 in slot
                        // 5.
                        power = 10000000;
                        boolean leadingZeroTrim = true;
                        int position = 0;
                        while (position < 6) {
                            if (!leadingZeroTrim || position >= 5 || credits / power % 10 != 0) {
                                leadingZeroTrim = false;
                                drawSprite(g, canvasWidth, canvasHeight, numbersImage, originX + creditDigitXs[position], originY + creditDigitYs[position], (credits / power % 10) * digitWidth, 0, digitWidth, digitHeight, 20);
                            }
                            position++;
                            power /= 10;
                        }
                    }
                }

                if (gameState != 2 || jackpotWaiting) {
                    int line = 0;
                    for (line = 0; line < 4; line++) {
                        if (lineBets[line] > 0) {
                            // Each bet level picks its card column. A row with a bet of 0 shows
                            // only the background.
                            switch (lineBets[line]) {
                                case 50:
                                    drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[line], originY + lineYOffsets[line], 0, 0, cardWidth, cardHeight, 20);
                                    break;
                                case 100:
                                    drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[line], originY + lineYOffsets[line], cardWidth, 0, cardWidth, cardHeight, 20);
                                    break;
                                case 200:
                                    drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[line], originY + lineYOffsets[line], cardWidth * 3, 0, cardWidth, cardHeight, 20);
                                    break;
                            }
                        }
                    }
                }

                // The holds still free blink on even frames while a hold round waits for input.
                if ((gameState == 1 || gameState == 11 || gameState == 10) && holdEnabled == 1 && frame % 2 == 0) {
                    int holdIndex = 0;
                    for (holdIndex = 0; holdIndex < 3; holdIndex++) {
                        if (holdFlags[holdIndex] == 0) {
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[holdIndex], originY + holdYs[holdIndex], 0, 0, buttonWidth, buttonHeight, 20);
                        }
                    }
                }

                // The hold prompt blinks: on even frames the free columns are covered by button
                // sprites, held columns keep their symbols, and message row 2 is drawn on top.
                if ((gameState == 1 || gameState == 11 || gameState == 10) && holdActive == 1 && frame % 2 == 0) {
                    int cell = 0;
                    for (cell = 0; cell < 12; cell++) {
                        if (holdFlags[cell % 3] == 0) {
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + cellXs[cell] + (symbolWidth - buttonWidth) / 2, originY + cellYs[cell] + (symbolHeight - buttonHeight) / 2, 0, 0, buttonWidth, buttonHeight, 20);
                        } else {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[cell], originY + cellYs[cell], (cellSymbols[cell] - 1) % 2 * symbolWidth, (cellSymbols[cell] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                        }
                    }
                    drawSprite(g, canvasWidth, canvasHeight, msgsImage, originX + centerBtnX + centerBtnWidth / 2 - msgWidth / 2, originY + centerBtnY + centerBtnHeight / 2 - msgHeight / 2, 0, msgHeight << 1, msgWidth, msgHeight, 20);
                }

                // Held columns show button row 2 from the waiting state through the stop
                // animation.
                if ((gameState == 1 || gameState == 11 || gameState == 3 || gameState == 4 || gameState == 5 || gameState == 10) && holdEnabled == 1) {
                    int clearIndex = 0;
                    for (clearIndex = 0; clearIndex < 3; clearIndex++) {
                        if (holdFlags[clearIndex] == 1) {
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[clearIndex], originY + holdYs[clearIndex], 0, 2 * buttonHeight, buttonWidth, buttonHeight, 20);
                        }
                    }
                }

                // The three buttons blink with row 5 while nudges remain.
                if ((gameState == 1 || gameState == 11 || gameState == 10) && nudgesLeft > 0 && nudgeEnabled == 1 && frame % 2 == 0) {
                    int flashIndex = 0;
                    for (flashIndex = 0; flashIndex < 3; flashIndex++) {
                        drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[flashIndex], originY + holdYs[flashIndex], 0, 5 * buttonHeight, buttonWidth, buttonHeight, 20);
                    }
                }

                // The counter shows nudgesLeft - 1 in a sheet four wide, alternating between the
                // two sheets each frame. For example, 6 nudges left draws the entry at (35, 42).
                if ((gameState == 1 || gameState == 11 || gameState == 6 || gameState == 10) && nudgesLeft > 0 && nudgeEnabled == 1) {
                    if (frame % 2 == 0) {
                        drawSprite(g, canvasWidth, canvasHeight, topDisplayImage, originX + topDisplayX, originY + topDisplayY, (nudgesLeft - 1) % 4 * topDisplayWidth, (nudgesLeft - 1) / 4 * topDisplayHeight, topDisplayWidth, topDisplayHeight, 20);
                    } else {
                        drawSprite(g, canvasWidth, canvasHeight, topDisplayXImage, originX + topDisplayX, originY + topDisplayY, (nudgesLeft - 1) % 4 * topDisplayWidth, (nudgesLeft - 1) / 4 * topDisplayHeight, topDisplayWidth, topDisplayHeight, 20);
                    }
                }

                // The nudge prompt covers all twelve cells and shows message row 3, on even frames
                // only.
                if ((gameState == 1 || gameState == 11 || gameState == 10) && nudgesLeft > 0 && nudgeActive == 1 && frame % 2 == 0) {
                    int bigIndex = 0;
                    for (bigIndex = 0; bigIndex < 12; bigIndex++) {
                        drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + cellXs[bigIndex] + (symbolWidth - buttonWidth) / 2, originY + cellYs[bigIndex] + (symbolHeight - buttonHeight) / 2, 0, 5 * buttonHeight, buttonWidth, buttonHeight, 20);
                    }
                    drawSprite(g, canvasWidth, canvasHeight, msgsImage, originX + centerBtnX + centerBtnWidth / 2 - msgWidth / 2, originY + centerBtnY + centerBtnHeight / 2 - msgHeight / 2, 0, msgHeight * 3, msgWidth, msgHeight, 20);
                }

                // On the idle screen, the grid shuffles while paylines and buttons light in turn.
                if (gameState == 2 && !jackpotWaiting) {
                    int blinkIndex = 0;
                    for (blinkIndex = 0; blinkIndex < 3; blinkIndex++) {
                        drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[blinkIndex], originY + holdYs[blinkIndex], 0, 6 * buttonHeight, buttonWidth, buttonHeight, 20);
                    }

                    // Frame 0 seeds nextCells with the current grid, so the shuffle starts from
                    // the real symbols.
                    if (frame == 0) {
                        for (blinkIndex = 0; blinkIndex < 12; blinkIndex++) {
                            nextCells[blinkIndex] = cellSymbols[blinkIndex];
                        }
                    }

                    // nextInt() % 12 lies in -11..11, and negating the negative values gives a
                    // cell from 0 to 11. val becomes 1 to 8 in the same way. This runs inside
                    // paint, so each repaint changes one cell.
                    int cell = rng.nextInt() % 12;
                    if (cell < 0) {
                        cell *= -1;
                    }
                    int val = rng.nextInt() % 8;
                    if (val < 0) {
                        val *= -1;
                    }
                    nextCells[cell] = val + 1;

                    for (blinkIndex = 0; blinkIndex < 12; blinkIndex++) {
                        drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[blinkIndex], originY + cellYs[blinkIndex], (nextCells[blinkIndex] - 1) % 2 * symbolWidth, (nextCells[blinkIndex] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                    }

                    // Lights rows 0 to 3 in turn, with card columns 0, 1, 3 and 4.
                    switch (frame % 4) {
                        case 0:
                            drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[0], originY + lineYOffsets[0], 0, 0, cardWidth, cardHeight, 20);
                            break;
                        case 1:
                            drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[1], originY + lineYOffsets[1], cardWidth, 0, cardWidth, cardHeight, 20);
                            break;
                        case 2:
                            drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[2], originY + lineYOffsets[2], cardWidth * 3, 0, cardWidth, cardHeight, 20);
                            break;
                        case 3:
                            drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[3], originY + lineYOffsets[3], cardWidth << 2, 0, cardWidth, cardHeight, 20);
                            break;
                    }

                    // Over six frames, the three buttons light in row 0 and then in row 5, the
                    // second pass also stepping the counter through its first three entries.
                    switch (frame % 6) {
                        case 0:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[0], originY + holdYs[0], 0, 0, buttonWidth, buttonHeight, 20);
                            break;
                        case 1:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[1], originY + holdYs[1], 0, 0, buttonWidth, buttonHeight, 20);
                            break;
                        case 2:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[2], originY + holdYs[2], 0, 0, buttonWidth, buttonHeight, 20);
                            break;
                        case 3:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[0], originY + holdYs[0], 0, 5 * buttonHeight, buttonWidth, buttonHeight, 20);
                            drawSprite(g, canvasWidth, canvasHeight, topDisplayImage, originX + topDisplayX, originY + topDisplayY, 0 * topDisplayWidth, 0, topDisplayWidth, topDisplayHeight, 20);
                            break;
                        case 4:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[1], originY + holdYs[1], 0, 5 * buttonHeight, buttonWidth, buttonHeight, 20);
                            drawSprite(g, canvasWidth, canvasHeight, topDisplayImage, originX + topDisplayX, originY + topDisplayY, 1 * topDisplayWidth, 0, topDisplayWidth, topDisplayHeight, 20);
                            break;
                        case 5:
                            drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[2], originY + holdYs[2], 0, 5 * buttonHeight, buttonWidth, buttonHeight, 20);
                            drawSprite(g, canvasWidth, canvasHeight, topDisplayImage, originX + topDisplayX, originY + topDisplayY, 2 * topDisplayWidth, 0, topDisplayWidth, topDisplayHeight, 20);
                            break;
                    }
                }

                // The settled grid is drawn in states 1, 10 and 11 when no prompt is up, and on
                // odd frames under a prompt, alternating with it. It is also drawn on the jackpot
                // screen and in states 3, 6, 7 and 8.
                if ((gameState == 1 || gameState == 11 || gameState == 10) && (holdActive == 1 || nudgeActive == 1) && frame % 2 == 1
                        || (gameState == 1 || gameState == 11 || gameState == 10) && holdActive == 0 && nudgeActive == 0
                        || gameState == 2 && jackpotWaiting || gameState == 3 || gameState == 6
                        || gameState == 7 || gameState == 8) {
                    int reel = 0;
                    for (reel = 0; reel < 12; reel++) {
                        // In bonus mode during states 1, 10 and 11, odd frames draw sprite column
                        // 1, row 3 in every cell. That is symbol 8 under the (s-1)%2, (s-1)/2
                        // mapping, so the grid flashes.
                        if ((gameState != 1 && gameState != 11 && gameState != 10) || mode != 1 || frame % 2 != 1) {
                            // During the nudge step, the nudged column is drawn half a symbol
                            // lower; cells outside it are drawn normally.
                            if (gameState == 11 && nudgeReel - 1 == reel % 3) {
                                if (reel / 3 == 3) {
                                    // In the bottom row, the lower half of the symbol below it
                                    // (index + 3) fills the top half of the cell, and the cell's
                                    // own symbol is drawn half a row down.
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel], (cellSymbols[reel + 3] - 1) % 2 * symbolWidth, (cellSymbols[reel + 3] - 1) / 2 * symbolHeight + symbolHeight / 2, symbolWidth, symbolHeight / 2, 20);
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel] + symbolHeight / 2, (cellSymbols[reel] - 1) % 2 * symbolWidth, (cellSymbols[reel] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                }
                                // In the top row, only the upper half of its symbol is drawn,
                                // starting half a row down, which leaves the top half of the cell
                                // as background.
                                if (reel / 3 == 0) {
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel] + symbolHeight / 2, (cellSymbols[reel] - 1) % 2 * symbolWidth, (cellSymbols[reel] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight / 2, 20);
                                }
                                if (reel / 3 > 0 && reel / 3 < 3) {
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel] + symbolHeight / 2, (cellSymbols[reel] - 1) % 2 * symbolWidth, (cellSymbols[reel] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                }
                            } else {
                                drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel], (cellSymbols[reel] - 1) % 2 * symbolWidth, (cellSymbols[reel] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                            }
                        } else {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[reel], originY + cellYs[reel], 1 * symbolWidth, 3 * symbolHeight, symbolWidth, symbolHeight, 20);
                        }
                    }
                }

                // While waiting for the reply, held columns keep their symbols and each free
                // column plays the three fall frames, offset by its column index so that
                // neighbouring columns are out of step.
                if (gameState == 4) {
                    for (int row = 0; row < 12; row++) {
                        if (row % 3 == 0 && holdFlags[0] == 1) {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row] - 1) % 2 * symbolWidth, (cellSymbols[row] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                        }
                        if (row % 3 == 1 && holdFlags[1] == 1) {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row] - 1) % 2 * symbolWidth, (cellSymbols[row] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                        }
                        if (row % 3 == 2 && holdFlags[2] == 1) {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row] - 1) % 2 * symbolWidth, (cellSymbols[row] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                        }
                    }

                    if (holdFlags[0] == 0) {
                        drawSprite(g, canvasWidth, canvasHeight, fallImage, originX + reelXs[0], originY + reelYs[0], reelFrameWidth * (frame % 3), 0, reelFrameWidth, reelFrameHeight, 20);
                    }
                    if (holdFlags[1] == 0) {
                        drawSprite(g, canvasWidth, canvasHeight, fallImage, originX + reelXs[1], originY + reelYs[1], reelFrameWidth * ((frame + 1) % 3), 0, reelFrameWidth, reelFrameHeight, 20);
                    }
                    if (holdFlags[2] == 0) {
                        drawSprite(g, canvasWidth, canvasHeight, fallImage, originX + reelXs[2], originY + reelYs[2], reelFrameWidth * ((frame + 2) % 3), 0, reelFrameWidth, reelFrameHeight, 20);
                    }
                }

                // The reels stop one column every 7 frames. Columns to the left of the stopping
                // column, and held columns, show the final grid; columns to its right keep
                // spinning.
                if (gameState == 5) {
                    // step is the stopping column: frames 0 to 6 give 0, 7 to 13 give 1 and 14 to
                    // 20 give 2. From frame 21, every column counts as stopped.
                    int step = frame / 7;
                    int shift = (20 - frame) % 7;
                    int anim = shift % 2;
                    shift /= 2;
                    // Within a column's 7 frames, shift runs 3, 3, 2, 2, 1, 1, 0, and anim is 1 on
                    // the odd frames to add a half-row offset. For example, frame 2 gives shift 2,
                    // anim 0 and dy 6.
                    int dy = (shift += anim) * 3;

                    for (int row = 0; row < 12; row++) {
                        int col = row % 3;
                        int depth = row / 3;
                        // idx picks the filler rows above the arriving symbols. For example, with
                        // shift 2, idx is 3, so the top visible cell reads nextCells one row
                        // lower.
                        int idx = (3 - shift) * 3;
                        if (col < step || holdFlags[row % 3] == 1) {
                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row] - 1) % 2 * symbolWidth, (cellSymbols[row] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                        } else if (col == step) {
                            // Cells at or below depth shift show the final symbol from shift rows
                            // higher (row - dy). For example, at frame 2, cell 6 shows
                            // cellSymbols[0].
                            if (depth >= shift) {
                                if (anim == 0) {
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row - dy] - 1) % 2 * symbolWidth, (cellSymbols[row - dy] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                } else {
                                    if (depth == 3) {
                                        // On half-step frames, the bottom cell shows the lower
                                        // half of the symbol one row below it in the top half of
                                        // the cell, with the arriving symbol half a row down.
                                        drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row - dy + 3] - 1) % 2 * symbolWidth, (cellSymbols[row - dy + 3] - 1) / 2 * symbolHeight + symbolHeight / 2, symbolWidth, symbolHeight / 2, 20);
                                        drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (cellSymbols[row - dy] - 1) % 2 * symbolWidth, (cellSymbols[row - dy] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                    } else {
                                        if (depth == 0) {
                                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (cellSymbols[row - dy] - 1) % 2 * symbolWidth, (cellSymbols[row - dy] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight / 2, 20);
                                        } else {
                                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (cellSymbols[row - dy] - 1) % 2 * symbolWidth, (cellSymbols[row - dy] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                        }
                                    }
                                }
                            } else {
                                // Cells above the arriving symbols are filled from nextCells, with
                                // the same half-row treatment on anim frames.
                                if (anim == 0) {
                                    drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row], (nextCells[row + idx] - 1) % 2 * symbolWidth, (nextCells[row + idx] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                } else {
                                    if (depth == 3) {
                                        drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (nextCells[row + idx] - 1) % 2 * symbolWidth, (nextCells[row + idx] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                    } else {
                                        if (depth == 0) {
                                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (nextCells[row + idx] - 1) % 2 * symbolWidth, (nextCells[row + idx] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight / 2, 20);
                                        } else {
                                            drawSprite(g, canvasWidth, canvasHeight, symbolsImage01, originX + cellXs[row], originY + cellYs[row] + symbolHeight / 2, (nextCells[row + idx] - 1) % 2 * symbolWidth, (nextCells[row + idx] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Columns not yet stopping alternate between the first two fall frames
                            // by column and frame parity.
                            drawSprite(g, canvasWidth, canvasHeight, fallImage, originX + cellXs[row], originY + cellYs[row], ((row % 3 + frame % 2) % 2) * symbolWidth, 0, symbolWidth, symbolHeight, 20);
                        }
                    }
                }

                // With every column held, there is no reel motion, so the wait image is centred
                // over the reels while the reply is pending.
                if ((gameState == 4 || gameState == 5) && holdFlags[0] == 1 && holdFlags[1] == 1 && holdFlags[2] == 1) {
                    g.drawImage(waitImage, originX + centerBtnX + centerBtnWidth / 2 - waitImage.getWidth() / 2, originY + centerBtnY + centerBtnHeight / 2 - waitImage.getHeight() / 2, 20);
                }

                // State 3 shows the pressed spin button on frames 1 and 2 only.
                if (gameState == 3 && frame >= 1 && frame <= 2) {
                    drawSprite(g, canvasWidth, canvasHeight, spinPressImage, originX + spinImageX, originY + spinImageY, spinPressWidth, 0, spinPressWidth, spinPressHeight, 20);
                }

                // During the spin, the button animations are drawn on even frames, and the free
                // hold buttons alternate between rows 3 and 4.
                if ((gameState == 3 || gameState == 4 || gameState == 5) && frame % 2 == 0) {
                    g.drawImage(spinAnimImage, originX + spinImageX, originY + spinImageY, 20);
                    g.drawImage(xAnimImage, originX, originY + xAnimY, 20);
                }

                if (gameState == 3 || gameState == 4 || gameState == 5) {
                    int blinkIndex = 0;
                    for (blinkIndex = 0; blinkIndex < 3; blinkIndex++) {
                        if (holdFlags[blinkIndex] == 0) {
                            if (frame % 2 == 0) {
                                drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[blinkIndex], originY + holdYs[blinkIndex], 0, 3 * buttonHeight, buttonWidth, buttonHeight, 20);
                            } else {
                                drawSprite(g, canvasWidth, canvasHeight, buttonsImage, originX + holdXs[blinkIndex], originY + holdYs[blinkIndex], 0, 4 * buttonHeight, buttonWidth, buttonHeight, 20);
                            }
                        }
                    }
                }

                // The win screen animates the logo, flashes winning cells from the second symbol
                // sheet and lights each winning row's card, all on even frames except the logo.
                if (gameState == 6) {
                    drawSprite(g, canvasWidth, canvasHeight, logoAnimImage, originX + logoX, originY + logoY, 0, logoHeight * (frame % 4), logoWidth, logoHeight, 20);
                    if (pendingWin > 0) {
                        for (int row = 0; row < 12; row++) {
                            if (cellWinMask[row] == 1 && frame % 2 == 0) {
                                drawSprite(g, canvasWidth, canvasHeight, symbolsImage02, originX + cellXs[row], originY + cellYs[row], (cellSymbols[row] - 1) % 2 * symbolWidth, (cellSymbols[row] - 1) / 2 * symbolHeight, symbolWidth, symbolHeight, 20);
                            }
                        }
                    }
                    if (frame % 2 == 0) {
                        int k = 0;
                        for (k = 0; k < 4; k++) {
                            if (lineWinFlags[k] > 0) {
                                drawSprite(g, canvasWidth, canvasHeight, paylinesImage, originX + lineXOffsets[k], originY + lineYOffsets[k], cardWidth << 2, 0, cardWidth, cardHeight, 20);
                            }
                        }
                    }
                    if (pendingWin > 0) {
                        // The font is chosen for a height of 196 * 60 / 100 - 10 = 107 pixels. The
                        // box is drawn 4 pixels outside the text, with a 1-pixel border in the
                        // text colour.
                        Font font = Midlet.fontForHeight(centerBtnHeight * 60 / 100 - 10);
                        g.setFont(font);
                        String winText = formatAmount(pendingWin);
                        int textW = font.stringWidth(winText);
                        int textH = font.getHeight();
                        g.setColor(0);
                        // On screens at least 240x320, the box centres on the layout. On smaller
                        // screens it centres on the canvas, so it stays visible when the layout is
                        // panned.
                        if (canvasWidth >= 240 && canvasHeight >= 320) {
                            g.fillRect(originX + 240 / 2 - textW / 2 - 4, originY + 320 / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                            g.setColor(Midlet.textColor);
                            g.drawRect(originX + 240 / 2 - textW / 2 - 4, originY + 320 / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                            g.drawString(winText, originX + 240 / 2 - textW / 2, originY + 320 / 2 - textH / 2, 20);
                        } else {
                            g.fillRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                            g.setColor(Midlet.textColor);
                            g.drawRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                            g.drawString(winText, canvasWidth / 2 - textW / 2, canvasHeight / 2 - textH / 2, 20);
                        }
                    }
                }

                if (gameState == 7) {
                    drawSprite(g, canvasWidth, canvasHeight, logoAnimImage, originX + logoX, originY + logoY, 0, logoHeight * (frame % 4), logoWidth, logoHeight, 20);
                    // The bonus message shows on two frames out of every three, for a slow blink.
                    if (frame % 3 <= 1) {
                        drawSprite(g, canvasWidth, canvasHeight, msgsImage, originX + centerBtnX + centerBtnWidth / 2 - msgWidth / 2, originY + centerBtnY + centerBtnHeight / 2 - msgHeight / 2, 0, msgHeight, msgWidth, msgHeight, 20);
                    }
                }

                // The jackpot screen blinks message row 0 and shows the jackpot amount in the same
                // boxed style as a win.
                if (gameState == 2 && jackpotWaiting) {
                    if (frame % 3 <= 1) {
                        drawSprite(g, canvasWidth, canvasHeight, msgsImage, originX + centerBtnX + centerBtnWidth / 2 - msgWidth / 2, originY + centerBtnY + centerBtnHeight / 2 - msgHeight / 2, 0, 0, msgWidth, msgHeight, 20);
                    }
                    Font font = Midlet.fontForHeight(centerBtnHeight * 60 / 100 - 10);
                    g.setFont(font);
                    String winText = formatAmount(jackpot);
                    int textW = font.stringWidth(winText);
                    int textH = font.getHeight();
                    g.setColor(0);
                    if (canvasWidth >= 240 && canvasHeight >= 320) {
                        g.fillRect(originX + 240 / 2 - textW / 2 - 4, originY + 320 / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.setColor(Midlet.textColor);
                        g.drawRect(originX + 240 / 2 - textW / 2 - 4, originY + 320 / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.drawString(winText, originX + 240 / 2 - textW / 2, originY + 320 / 2 - textH / 2, 20);
                    } else {
                        g.fillRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.setColor(Midlet.textColor);
                        g.drawRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.drawString(winText, canvasWidth / 2 - textW / 2, canvasHeight / 2 - textH / 2, 20);
                    }
                }

                // The bet total is the sum of the four line bets, drawn in a font targeting 49 * 3
                // * 60 / 100 - 10 = 78 pixels.
                if (gameState == 1 && showBetText || gameState == 3 && showSpinBetText) {
                    int total = 0;
                    for (int w = 0; w < 4; w++) {
                        total += lineBets[w];
                    }
                    Font font = Midlet.fontForHeight(symbolHeight * 3 * 60 / 100 - 10);
                    g.setFont(font);
                    String disp = formatBet(total);
                    int textW = font.stringWidth(disp);
                    int textH = font.getHeight();
                    g.setColor(0, 0, 0);
                    if (canvasWidth >= 240 && canvasHeight >= 320) {
                        g.fillRect(originX + centerBtnX + centerBtnWidth / 2 - textW / 2 - 4, originY + centerBtnY + centerBtnHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.setColor(174, 253, 107);
                        g.drawRect(originX + centerBtnX + centerBtnWidth / 2 - textW / 2 - 4, originY + centerBtnY + centerBtnHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.drawString(disp, originX + centerBtnX + centerBtnWidth / 2 - textW / 2, originY + centerBtnY + centerBtnHeight / 2 - textH / 2, 20);
                    } else {
                        g.fillRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.setColor(174, 253, 107);
                        g.drawRect(canvasWidth / 2 - textW / 2 - 4, canvasHeight / 2 - textH / 2 - 4, textW + 8 - 1, textH + 8 - 1);
                        g.drawString(disp, canvasWidth / 2 - textW / 2, canvasHeight / 2 - textH / 2, 20);
                    }
                }

                if (gameState == 8) {
                    String[] lines = new String[20];
                    // wrapText fills lines to fit 230x310 and returns the font it chose. The loops
                    // below stop at the first null entry.
                    Font msgFont = midlet.wrapText(infoMessage, null, 240 - 10, 320 - 10, lines);
                    int maxW = 0;
                    int lineCount = 0;
                    for (int idx = 0; lines[idx] != null; idx++) {
                        int w = msgFont.stringWidth(lines[idx]);
                        maxW = w > maxW ? w : maxW;
                        lineCount++;
                    }
                    int blockH = msgFont.getHeight() * lineCount;
                    // Lines are spaced one pixel apart. For example, three lines at height 15 need
                    // 45 + 2 = 47 pixels.
                    if (lineCount > 1) {
                        blockH = blockH + lineCount - 1;
                    }
                    g.setFont(msgFont);
                    g.setColor(0);
                    if (canvasWidth >= 240 && canvasHeight >= 320) {
                        g.fillRect(originX + (240 - maxW) / 2 - 4, originY + (320 - blockH) / 2 - 4, maxW + 8, blockH + 8);
                        g.setColor(Midlet.textColor);
                        g.drawRect(originX + (240 - maxW) / 2 - 4, originY + (320 - blockH) / 2 - 4, maxW + 8, blockH + 8);
                        for (int idx = 0; lines[idx] != null; idx++) {
                            g.drawString(lines[idx], originX + (240 - maxW) / 2, originY + (320 - blockH) / 2 + (msgFont.getHeight() + 1) * idx, 20);
                        }
                    } else {
                        g.fillRect((canvasWidth - maxW) / 2 - 4, (canvasHeight - blockH) / 2 - 4, maxW + 8, blockH + 8);
                        g.setColor(Midlet.textColor);
                        g.drawRect((canvasWidth - maxW) / 2 - 4, (canvasHeight - blockH) / 2 - 4, maxW + 8, blockH + 8);
                        for (int idx = 0; lines[idx] != null; idx++) {
                            g.drawString(lines[idx], (canvasWidth - maxW) / 2, (canvasHeight - blockH) / 2 + (msgFont.getHeight() + 1) * idx, 20);
                        }
                    }
                }

                // The help overlay frames each control in yellow and labels it in red.
                // Font.getFont(0, 1, 16) is the MIDP system face, bold, large.
                if (gameState == 10) {
                    Font headerFont = Font.getFont(0, 1, 16);
                    g.setFont(headerFont);
                    int lineHeight = headerFont.getHeight();

                    for (int idx = 0; idx < 4; idx++) {
                        String num = Integer.toString(idx + 1);
                        int numW = headerFont.stringWidth(num);
                        g.setColor(255, 255, 0);
                        // rectLeft is clamped to 0 so the frame never starts left of the layout;
                        // with offsets of 1 it is 0.
                        int rectLeft = lineXOffsets[idx] - 1 < 0 ? 0 : lineXOffsets[idx] - 1;
                        g.drawRect(originX + rectLeft, originY + lineYOffsets[idx] - 1, cardWidth + 2, cardHeight + 2);
                        g.fillRect(originX + rectLeft + cardWidth + 2 - numW - 1, originY + lineYOffsets[idx] - 1 + cardHeight + 2 - lineHeight, numW + 1, lineHeight);
                        g.setColor(255, 0, 0);
                        g.drawString(num, originX + rectLeft + cardWidth + 2 - numW, originY + lineYOffsets[idx] - 1 + cardHeight + 2 - lineHeight, 20);
                    }

                    char[] menuGlyph = new char[] { '\u00ab', ',', '0' };
                    String btnText = new String(menuGlyph);
                    int btnW = headerFont.stringWidth(btnText);
                    // The menu and spin labels are right-aligned inside their buttons. drawX falls
                    // back to 1 when the label is wider than the button.
                    int drawX = menuBtnWidth > btnW ? menuBtnWidth - btnW : 1;
                    g.setColor(255, 255, 0);
                    g.drawRect(originX, originY + menuBtnY, menuBtnWidth, menuBtnHeight);
                    g.fillRect(originX + drawX - 1, originY + menuBtnY + menuBtnHeight - lineHeight, btnW + 1, lineHeight);
                    g.setColor(255, 0, 0);
                    g.drawString(btnText, originX + drawX, originY + menuBtnY + menuBtnHeight - lineHeight, 20);

                    char[] spinKeyGlyph = new char[] { '\u00bb', ',', '6' };
                    String spinKeyText = new String(spinKeyGlyph);
                    int spinKeyW = headerFont.stringWidth(spinKeyText);
                    g.setColor(255, 255, 0);
                    g.drawRect(originX + spinBtnX, originY + spinBtnY, spinBtnWidth, spinBtnHeight);
                    g.fillRect(originX + spinBtnX + spinBtnWidth - spinKeyW - 1, originY + spinBtnY + spinBtnHeight - lineHeight, spinKeyW + 1, lineHeight);
                    g.setColor(255, 0, 0);
                    g.drawString(spinKeyText, originX + spinBtnX + spinBtnWidth - spinKeyW, originY + spinBtnY + spinBtnHeight - lineHeight, 20);

                    String spinText = "";
                    int spinW = headerFont.stringWidth(spinText);
                    g.setColor(255, 255, 0);
                    g.drawRect(originX + centerBtnX, originY + centerBtnY, centerBtnWidth, centerBtnHeight);
                    g.fillRect(originX + centerBtnX + centerBtnWidth - spinW - 1, originY + centerBtnY + centerBtnHeight - lineHeight, spinW + 1, lineHeight);
                    g.setColor(255, 0, 0);
                    g.drawString(spinText, originX + centerBtnX + centerBtnWidth - spinW, originY + centerBtnY + centerBtnHeight - lineHeight, 20);

                    for (int idx = 0; idx < 3; idx++) {
                        String num = Integer.toString(idx + 1);
                        int numW = headerFont.stringWidth(num);
                        g.setColor(255, 255, 0);
                        // The height is clamped so a frame never extends past the bottom of the
                        // layout. For buttons at 276, 276 - 1 + 32 + 2 = 309 fits, giving 34.
                        int boxH = holdYs[idx] - 1 + buttonHeight + 2 > 320 - 1 ? 320 - holdYs[idx] : buttonHeight + 2;
                        g.drawRect(originX + holdXs[idx] - 1, originY + holdYs[idx] - 1, buttonWidth + 2, boxH);
                        g.fillRect(originX + holdXs[idx] - 1 + buttonWidth + 2 - numW - 1, originY + holdYs[idx] - 1 + boxH - lineHeight, numW + 1, lineHeight);
                        g.setColor(255, 0, 0);
                        g.drawString(num, originX + holdXs[idx] - 1 + buttonWidth + 2 - numW, originY + holdYs[idx] - 1 + boxH - lineHeight, 20);
                    }
                }
            }

            // The payout table is centred on the layout, and a failure there is ignored on its
            // own.
            if (state == 3) {
                try {
                    g.drawImage(payoutsImage, originX + (240 - payoutsImage.getWidth()) / 2, originY + (320 - payoutsImage.getHeight()) / 2, 20);
                } catch (Exception e) {
                }
            }

            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stores server reply.
     */
    public static void setServerReply(String value) {
        // Only stores the reply and raises hasMessage; decoding waits for processServerReply.
        serverReply = value;
        hasMessage = true;
    }

    /**
     * Processes the last server reply.
     */
    public static void processServerReply() {
        // A reply arriving in state 4 retunes that state's frame length to a running average of
        // the wait divided by 6, with a floor of 50 ms. For example, a duration of 100 and a wait
        // of 900 ms gives (100 + 150) / 2 = 125.
        if (gameState == 4) {
            long elapsed = (System.currentTimeMillis() - lastBetTime) / 6L;
            frameDurations[gameState] = (frameDurations[gameState] + elapsed) / 2L;
            frameDurations[gameState] = frameDurations[gameState] < 50L ? 50L : frameDurations[gameState];
        }

        // The nudge log is reset for every reply, including failed ones, so each round starts with
        // an empty log.
        nudgeLog = new StringBuffer();
        if (serverReply == null) {
            midlet.showMessage(0, Midlet.getText(""), Midlet.getText(""));
            return;
        }

        String retcode;
        String message;
        String encodedSequence;
        String urlField;
        String encodedPayload;
        try {
            // The fields are separated by '|'. When a separator is missing, indexOf returns -1,
            // substring throws, and the catch shows an error without changing any round state.
            int end = serverReply.indexOf('|', 0);
            // the first field is not used
            serverReply.substring(0, end);
            int start = end + 1;
            end = serverReply.indexOf('|', start);
            retcode = serverReply.substring(start, end);
            start = end + 1;
            end = serverReply.indexOf('|', start);
            message = serverReply.substring(start, end);
            start = end + 1;
            end = serverReply.indexOf('|', start);
            encodedSequence = serverReply.substring(start, end);
            start = end + 1;
            end = serverReply.indexOf('|', start);
            urlField = serverReply.substring(start, end);
            start = end + 1;
            end = serverReply.indexOf('|', start);
            encodedPayload = serverReply.substring(start, end);
            start = end + 1;
            end = serverReply.indexOf('|', start);
            // The jackpot arrives in whole units and is scaled by 100 to the hundredths used for
            // display.
            newJackpot = Integer.parseInt(serverReply.substring(start, end)) * 100;
            start = end + 1;
            end = serverReply.indexOf('|', start);
            // The jackpot flag is optional and stays 0 when no further '|' follows.
            jackpotFlag = 0;
            if (end > 0) {
                jackpotFlag = Integer.parseInt(serverReply.substring(start, end));
            }
        } catch (Exception e) {
            e.printStackTrace();
            midlet.showMessage(0, Midlet.getText(""), Midlet.getText(""));
            return;
        }

        // Code 10 shows the server's own message. The first time, it uses message type 1; after
        // that, type 0.
        if (retcode.equals("10")) {
            if (Midlet.firstNotice) {
                Midlet.firstNotice = false;
                midlet.showMessage(1, Midlet.getText(""), message);
                return;
            }
            midlet.showMessage(0, Midlet.getText(""), message);
            return;
        }

        // Any other code except 0 ends with a generic error.
        if (!retcode.equals("0")) {
            midlet.showMessage(0, Midlet.getText(""), Midlet.getText(""));
            return;
        }

        // A successful reply marks the login as done and saves this only once.
        if (Midlet.loginState != 1) {
            Midlet.loginState = 1;
            midlet.saveSettings();
        }

        String wire;
        try {
            // The reply carries the next sequence number. When the previous one was 0, meaning the
            // first reply since resetGame, the payload and URL are decrypted with the password
            // key; otherwise with password plus the new number.
            int previousSequence = Midlet.sequenceNumber;
            Midlet.sequenceNumber = Integer.parseInt(Midlet.decrypt(Midlet.makeKey(Midlet.password), Midlet.decode(encodedSequence)));
            if (previousSequence == 0) {
                wire = Midlet.decrypt(Midlet.makeKey(Midlet.password), Midlet.decode(encodedPayload));
                try {
                    if (urlField.length() > 0) {
                        if ("http://".equals(urlField.substring(0, 7))) {
                            Midlet.serverUrl = urlField;
                        } else {
                            Midlet.serverUrl = Midlet.decrypt(Midlet.makeKey(Midlet.password), Midlet.decode(urlField));
                        }
                        midlet.saveSettings();
                    }
                } catch (Exception e) {
                }
            } else {
                wire = Midlet.decrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), Midlet.decode(encodedPayload));
                try {
                    if (urlField.length() > 0) {
                        if ("http://".equals(urlField.substring(0, 7))) {
                            Midlet.serverUrl = urlField;
                        } else {
                            Midlet.serverUrl = Midlet.decrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), Midlet.decode(urlField));
                        }
                        midlet.saveSettings();
                    }
                } catch (Exception e) {
                }
            }

            // The stored number is incremented past the one received; updateGame keys the next
            // spin request with this incremented value.
            Midlet.sequenceNumber++;
        } catch (Exception e) {
            midlet.showMessage(0, Midlet.getText(""), Midlet.getText(""));
            return;
        }

        try {
            // The decrypted payload has '#'-separated fields: credits, mode, four bets, cell
            // digits, hold option, nudge option, and bonus bank. The bonus bank must also be
            // followed by '#'.
            int end = wire.indexOf('#', 0);
            newCredits = Integer.parseInt(wire.substring(0, end));
            int start = end + 1;
            end = wire.indexOf('#', start);
            serverMode = Integer.parseInt(wire.substring(start, end));
            start = end + 1;
            end = wire.indexOf('#', start);
            String betList = wire.substring(start, end);
            int betStart = 0;
            int betEnd = 0;
            // The first three bets end at ';', and the fourth runs to the end of the list. For
            // example, 50;100;0;200 gives 50, 100, 0 and 200.
            for (int idx = 0; idx < 4; idx++) {
                if (idx == 3) {
                    lineBetOptions[idx] = Integer.parseInt(betList.substring(betStart));
                } else {
                    betEnd = betList.indexOf(';', betStart);
                    lineBetOptions[idx] = Integer.parseInt(betList.substring(betStart, betEnd));
                }
                betStart = betEnd + 1;
            }
            start = end + 1;
            end = wire.indexOf('#', start);
            String cells = wire.substring(start, end);
            // Each character becomes one cell ('0' to '9' become 0 to 9). A string longer than 33
            // throws and ends with the error message.
            for (int idx = 0; idx < cells.length(); idx++) {
                initialCells[idx] = cells.charAt(idx) - 48;
            }
            start = end + 1;
            end = wire.indexOf('#', start);
            holdOption = Integer.parseInt(wire.substring(start, end));
            start = end + 1;
            end = wire.indexOf('#', start);
            nudgeOption = Integer.parseInt(wire.substring(start, end));
            start = end + 1;
            newBonusBank = Integer.parseInt(wire.substring(start, wire.indexOf('#', start)));
        } catch (Exception e) {
            e.printStackTrace();
            midlet.showMessage(0, Midlet.getText(""), Midlet.getText(""));
            return;
        }

        // With gameState 0, the reply starts the session: no reel animation, the grid is set
        // directly, and the first screen appears.
        if (gameState == 0) {
            // Set so that prepareRound's scoring returns 0 and the starting grid pays nothing.
            spinResolved = true;
            gameState = 1;
            frame = 0;
            stepTimer = 0L;
            idleStart = 0L;
            dealReels();
            credits = newCredits;
            prepareRound();
            screenState = 5;
            // During the first ten launches, the session opens on the help overlay.
            if (Midlet.launchCount < 11) {
                gameState = 10;
            }

            // When the round has nudges, the saved session win and bonus are re-added and the
            // saved nudge log and count restored. This recreates the grid and balance left by the
            // nudges made before.
            if (nudgeCount > 0) {
                credits += sessionWin;
                bonusBank += sessionBonus;
                if (savedNudges != null && savedNudges.length() > 0) {
                    nudgeLog.append(savedNudges);
                    nudgesLeft = savedRemaining;
                }
                if (nudgesLeft == 0) {
                    nudgesLeft = 0;
                    nudgeActive = 0;
                    nudgeEnabled = 0;
                }
                // replay the saved nudges: each shifts one column down by a row
                for (int idx = 0; idx < nudgeLog.length(); idx++) {
                    // The digit is the column from '1' to '3'. Each nudge gets the same shift as
                    // updateGame's nudge step, and row < 30 keeps row + 3 within index 32.
                    int col = nudgeLog.charAt(idx) - 48;
                    for (int row = col - 1; row < 30; row += 3) {
                        cellSymbols[row] = cellSymbols[row + 3];
                    }
                }
            }
        } else {
            // Any later reply answers a spin: the stop animation of state 5 runs from the newly
            // dealt grid.
            spinResolved = false;
            gameState = 5;
            stepTimer = 0L;
            // The start frame is -1, plus 7 for each held column.
            frame = -1;
            if (holdFlags[0] == 1) {
                frame += 7;
            }
            if (holdFlags[1] == 1) {
                frame += 7;
            }
            if (holdFlags[2] == 1) {
                frame += 7;
            }
            dealReels();
        }
    }

    /**
     * Handles deferred key action after the key press event.
     */
    public static void handlePendingKey() {
        // Key 0 leaves the game: resources are released before the menu is shown.
        if (pendingKey == 48) {
            releaseResources();
            midlet.showMenu();
            return;
        }
        // Spin needs credits that are nonzero and at least the total bet. A zero total or too few
        // credits shows a message in state 8 instead.
        if (pendingKey == 54) {
            int total = 0;
            int line = 0;
            for (line = 0; line < 4; line++) {
                total += lineBets[line];
            }

            if (credits != 0 && credits >= total) {
                if (total == 0) {
                    infoMessage = Midlet.getText("");
                    gameState = 8;
                    frame = 0;
                    return;
                }
                // A valid spin starts the press animation of state 3. updateGame sends the request
                // after frame 3.
                midlet.playSound(4);

                stepTimer = 0L;
                gameState = 3;
                frame = 0;
                lastBetTime = System.currentTimeMillis();

                // A new spin discards the saved session win and nudges, saving settings only if
                // there was something to clear.
                if (sessionWin > 0 || sessionBonus > 0) {
                    sessionWin = 0;
                    sessionBonus = 0;
                    savedRemaining = 0;
                    savedNudges = null;
                    midlet.saveSettings();
                }
                screenState = 2;
            } else {
                infoMessage = Midlet.getText("");
                gameState = 8;
                frame = 0;
                return;
            }
            return;
        }

        // Star toggles the payout table, switching screenState to match.
        if (pendingKey == 42) {
            if (payoutTableOpen) {
                payoutTableOpen = false;
                screenState = 2;
            } else {
                payoutTableOpen = true;
                screenState = 3;
            }
            return;
        }

        if (pendingKey == 49) {
            // Bets can be changed only in a round with no hold, not in bonus mode, and with no
            // nudges pending. Since prepareRound keeps nudgeCount at 0 or above, the middle test
            // means nudgeCount is 0 or nudgesLeft is 0.
            if (!(holdEnabled != 0 || nudgeCount != 0 && (nudgeCount <= 0 || nudgesLeft != 0) || mode == 1)) {
                if (credits == 0) {
                    infoMessage = Midlet.getText("");
                    gameState = 8;
                    frame = 0;
                    return;
                }
                // The four tests read lineBets but write lineBetOptions, so exactly one matches,
                // giving the cycle 0 to 50 to 100 to 200 to 0.
                if (lineBets[0] == 0) {
                    lineBetOptions[0] = 50;
                }
                if (lineBets[0] == 50) {
                    lineBetOptions[0] = 100;
                }
                if (lineBets[0] == 100) {
                    lineBetOptions[0] = 200;
                }
                if (lineBets[0] == 200) {
                    lineBetOptions[0] = 0;
                }
                // The new bet is kept only if all four bets still fit the credits; otherwise the
                // line drops to 0. For example, with credits 250 and another line at 100, stepping
                // from 100 to 200 needs 300, so the line becomes 0.
                if (credits >= lineBetOptions[0] + lineBets[1] + lineBets[2] + lineBets[3]) {
                    lineBets[0] = lineBetOptions[0];
                } else {
                    lineBets[0] = 0;
                }
                showBetText = true;
                showSpinBetText = false;
            }
            // In a hold round, the same key toggles the hold on column 1.
            if (holdEnabled > 0) {
                holdFlags[0] = holdFlags[0] == 0 ? 1 : 0;
            }
            // Each nudge appends the column digit to the log, sets nudgeReel for scoring and
            // enters state 11. updateGame shifts the column after one frame step.
            if (nudgesLeft > 0) {
                midlet.playSound(5);
                nudgeLog.append('1');
                nudgeReel = 1;
                frame = 0;
                gameState = 11;
                nudgesLeft--;
            }
            screenState = 2;
            return;
        }

        if (pendingKey == 50) {
            if (!(holdEnabled != 0 || nudgeCount != 0 && (nudgeCount <= 0 || nudgesLeft != 0) || mode == 1)) {
                if (credits == 0) {
                    infoMessage = Midlet.getText("");
                    gameState = 8;
                    frame = 0;
                    return;
                }
                if (lineBets[1] == 0) {
                    lineBetOptions[1] = 50;
                }
                if (lineBets[1] == 50) {
                    lineBetOptions[1] = 100;
                }
                if (lineBets[1] == 100) {
                    lineBetOptions[1] = 200;
                }
                if (lineBets[1] == 200) {
                    lineBetOptions[1] = 0;
                }
                if (credits >= lineBetOptions[1] + lineBets[0] + lineBets[2] + lineBets[3]) {
                    lineBets[1] = lineBetOptions[1];
                } else {
                    lineBets[1] = 0;
                }
                showBetText = true;
                showSpinBetText = false;
            }
            if (holdEnabled > 0) {
                holdFlags[1] = holdFlags[1] == 0 ? 1 : 0;
            }
            if (nudgesLeft > 0) {
                midlet.playSound(5);
                nudgeLog.append('2');
                nudgeReel = 2;
                frame = 0;
                gameState = 11;
                nudgesLeft--;
            }
            screenState = 2;
            return;
        }

        if (pendingKey == 51) {
            if (!(holdEnabled != 0 || nudgeCount != 0 && (nudgeCount <= 0 || nudgesLeft != 0) || mode == 1)) {
                if (credits == 0) {
                    infoMessage = Midlet.getText("");
                    gameState = 8;
                    frame = 0;
                    return;
                }
                if (lineBets[2] == 0) {
                    lineBetOptions[2] = 50;
                }
                if (lineBets[2] == 50) {
                    lineBetOptions[2] = 100;
                }
                if (lineBets[2] == 100) {
                    lineBetOptions[2] = 200;
                }
                if (lineBets[2] == 200) {
                    lineBetOptions[2] = 0;
                }
                if (credits >= lineBetOptions[2] + lineBets[0] + lineBets[1] + lineBets[3]) {
                    lineBets[2] = lineBetOptions[2];
                } else {
                    lineBets[2] = 0;
                }
                showBetText = true;
                showSpinBetText = false;
            }
            if (holdEnabled > 0) {
                holdFlags[2] = holdFlags[2] == 0 ? 1 : 0;
            }
            if (nudgesLeft > 0) {
                midlet.playSound(5);
                nudgeLog.append('3');
                nudgeReel = 3;
                frame = 0;
                gameState = 11;
                nudgesLeft--;
            }
            screenState = 2;
            return;
        }

        // Key 4 only cycles the fourth bet, since there are only three columns to hold or nudge.
        if (pendingKey == 52) {
            if (!(holdEnabled != 0 || nudgeCount != 0 && (nudgeCount <= 0 || nudgesLeft != 0) || mode == 1)) {
                if (credits == 0) {
                    infoMessage = Midlet.getText("");
                    gameState = 8;
                    frame = 0;
                    return;
                }
                if (lineBets[3] == 0) {
                    lineBetOptions[3] = 50;
                }
                if (lineBets[3] == 50) {
                    lineBetOptions[3] = 100;
                }
                if (lineBets[3] == 100) {
                    lineBetOptions[3] = 200;
                }
                if (lineBets[3] == 200) {
                    lineBetOptions[3] = 0;
                }
                if (credits >= lineBetOptions[3] + lineBets[0] + lineBets[1] + lineBets[2]) {
                    lineBets[3] = lineBetOptions[3];
                } else {
                    lineBets[3] = 0;
                }
                showBetText = true;
                showSpinBetText = false;
            }
            screenState = 2;
            return;
        }

        // Pound opens the help overlay from frame 0.
        if (pendingKey == 35) {
            gameState = 10;
            stepTimer = 0L;
            frame = 0;
            screenState = 2;
            return;
        }
        // Code 0 only redraws the screen that matches the table state.
        if (pendingKey == 0) {
            if (payoutTableOpen) {
                screenState = 3;
            } else {
                screenState = 2;
            }
        }
    }

    /**
     * Handles key input and updates game state.
     */
    public final void keyPressed(int keyCode) {
        // While a hold or nudge prompt is up in state 1, presses during frame 0 are dropped, so a
        // prompt is never dismissed in the frame it appears.
        if ((holdActive == 1 || nudgeActive == 1) && gameState == 1 && frame < 1) {
            return;
        }

        // Any key dismisses the hold prompt and does nothing else.
        if (holdActive == 1) {
            holdActive = 0;
            return;
        }

        // Dismissing the nudge prompt goes straight to the win screen when a win is pending.
        if (nudgeActive == 1) {
            nudgeActive = 0;
            if (pendingWin > 0) {
                gameState = 6;
                frame = 0;
            }
            return;
        }

        // Any key closes the help overlay and asks only for a redraw.
        if (gameState == 10) {
            gameState = 1;
            frame = 0;
            idleStart = 0L;
            pendingKey = 0;
            repaintPending = true;
            return;
        }

        if (inputLocked) {
            return;
        }
        // The key is accepted: input locks, and pendingKey starts at -1, meaning nothing matched
        // yet.
        inputLocked = true;
        pendingKey = -1;

        Midlet.lastInputTime = System.currentTimeMillis();
        Midlet.onUserInput();

        if (gameState == 2 && jackpotWaiting) {
            long now = System.currentTimeMillis();
            // The jackpot screen is dismissed only once more than inputCooldownMs (8000 ms) has
            // passed since idleStart; earlier presses just release the lock.
            if (inputCooldownMs < now - idleStart) {
                Midlet.leaveIdle();
                jackpotWaiting = false;
                gameState = 1;
                stepTimer = 0L;
                idleStart = 0L;
                inputLocked = false;
                return;
            }
            inputLocked = false;
            return;
        }

        stepTimer = 0L;
        idleStart = 0L;

        // A key on the idle screen returns to play without acting on the key.
        if (gameState == 2) {
            gameState = 1;
            Midlet.leaveIdle();
            inputLocked = false;
            return;
        }

        int action = translateKey(keyCode);
        // Only keys outside '0' to '9' may pan the layout, using the MIDP game actions UP (1),
        // DOWN (6), LEFT (2) and RIGHT (5). A press that changes no anchor falls through to the
        // mapping below.
        if (!(keyCode >= 48 && keyCode <= 57)) {
            if (getHeight() < Midlet.layoutHeight) {
                if (action == 1) {
                    if (payoutTableOpen && altLayoutY != 1) {
                        altLayoutY = 1;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                    if (!payoutTableOpen && normalLayoutY != 1) {
                        normalLayoutY = 1;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                }
                if (action == 6) {
                    if (payoutTableOpen && altLayoutY != 2) {
                        altLayoutY = 2;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                    if (!payoutTableOpen && normalLayoutY != 2) {
                        normalLayoutY = 2;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                }
            }

            if (getWidth() < Midlet.layoutWidth) {
                if (action == 2) {
                    if (payoutTableOpen && altLayoutX != 1) {
                        altLayoutX = 1;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                    if (!payoutTableOpen && normalLayoutX != 1) {
                        normalLayoutX = 1;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                }
                if (action == 5) {
                    if (payoutTableOpen && altLayoutX != 2) {
                        altLayoutX = 2;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                    if (!payoutTableOpen && normalLayoutX != 2) {
                        normalLayoutX = 2;
                        pendingKey = 0;
                        repaintPending = true;
                        return;
                    }
                }
            }
        }

        // While the payout table is open, every remaining key closes it.
        if (payoutTableOpen) {
            pendingKey = 42;
            repaintPending = true;
            return;
        }

        boolean exitPressed = Midlet.isExitKey(keyCode, action);
        boolean spinPressed = Midlet.isSpinKey(keyCode, action);
        if (Midlet.isExitCommandKey(keyCode)) {
            exitPressed = true;
        }

        // Exit is checked before spin, so a key matching both leaves the game.
        if (keyCode == 48 || exitPressed) {
            pendingKey = 48;
            repaintPending = true;
            return;
        }

        if (Midlet.isSpinCommandKey(keyCode)) {
            spinPressed = true;
        }
        if (keyCode == 54 || spinPressed) {
            pendingKey = 54;
            repaintPending = true;
            return;
        }

        // Keys 1 to 9, star and pound are matched by character code or by the device mappings in
        // Midlet. Codes 53, 55, 56 and 57 have no branch in handlePendingKey.
        if (keyCode == 49 || Midlet.isKey1(keyCode)) {
            pendingKey = 49;
            repaintPending = true;
            return;
        }

        if (keyCode == 50 || Midlet.isKey2(keyCode)) {
            pendingKey = 50;
            repaintPending = true;
            return;
        }

        if (keyCode == 51 || Midlet.isKey3(keyCode)) {
            pendingKey = 51;
            repaintPending = true;
            return;
        }

        if (keyCode == 52 || Midlet.isKey4(keyCode)) {
            pendingKey = 52;
            repaintPending = true;
            return;
        }

        if (keyCode == 53 || Midlet.isKey5(keyCode)) {
            pendingKey = 53;
            repaintPending = true;
            return;
        }

        if (keyCode == 55 || Midlet.isKey7(keyCode)) {
            pendingKey = 55;
            repaintPending = true;
            return;
        }

        if (keyCode == 56 || Midlet.isKey8(keyCode)) {
            pendingKey = 56;
            repaintPending = true;
            return;
        }

        if (keyCode == 57 || Midlet.isKey9(keyCode)) {
            pendingKey = 57;
            repaintPending = true;
            return;
        }

        if (keyCode == 42 || Midlet.isStarKey(keyCode)) {
            pendingKey = 42;
            repaintPending = true;
            return;
        }

        if (keyCode == 35 || Midlet.isPoundKey(keyCode)) {
            pendingKey = 35;
            repaintPending = true;
            return;
        }

        // Every assignment of pendingKey above returns, so it is still -1 here and the else branch
        // runs: the unmatched key releases the lock and clears lastInputTime.
        if (pendingKey == 0) {
            repaintPending = true;
        } else {
            inputLocked = false;
            Midlet.lastInputTime = 0L;
        }
    }

    /**
     * Counts normal line wins.
     */
    private static int calculateWins() {
        // Sums the jackpot and each played row's scoreLine, marking winning rows and cells. Both
        // mark arrays are cleared first, so calculateBonusWins must run after this to keep its
        // marks.
        int total = 0;
        int line = 0;
        // Returns before touching jackpotAwarded or the masks, so they keep their previous values.
        if (spinResolved) {
            return 0;
        }

        // A flagged jackpot is added to the win total, and jackpotAwarded makes prepareRound
        // switch to the jackpot screen.
        if (jackpotFlag == 1) {
            jackpotAwarded = true;
            total += newJackpot;
        } else {
            jackpotAwarded = false;
        }

        for (line = 0; line < 4; line++) {
            lineWinFlags[line] = 0;
        }
        for (line = 0; line < 33; line++) {
            cellWinMask[line] = 0;
        }

        // Rows are cells 0-2, 3-5, 6-8 and 9-11, each scored with its own bet. A row with a bet of
        // 0 is skipped.
        if (lineBets[0] > 0) {
            line = scoreLine(lineBets[0], 0, 1, 2);
            total += line;
            if (line > 0) {
                lineWinFlags[0] = 1;
            }
        }

        if (lineBets[1] > 0) {
            line = scoreLine(lineBets[1], 3, 4, 5);
            total += line;
            if (line > 0) {
                lineWinFlags[1] = 1;
            }
        }

        if (lineBets[2] > 0) {
            line = scoreLine(lineBets[2], 6, 7, 8);
            total += line;
            if (line > 0) {
                lineWinFlags[2] = 1;
            }
        }

        if (lineBets[3] > 0) {
            line = scoreLine(lineBets[3], 9, 10, 11);
            total += line;
            if (line > 0) {
                lineWinFlags[3] = 1;
            }
        }
        return total;
    }

    /**
     * Scores one line for normal play.
     */
    private static int scoreLine(int bet, int left, int middle, int right) {
        // Pays for symbol 2 pairs (the bet), three 2s (twice the bet), and triples of 3, 4, 5, 6
        // or 7 (5, 7, 10, 20 or 40 times the bet). For example, a bet of 100 on 4, 4, 4 returns
        // 700 and marks all three cells.
        int total = 0;
        // Each pair test requires the third cell not to be 2, so a triple of 2s pays only through
        // the triple rule. The nudgeReel test means nudgeReel != 3: after a nudge, a pair pays
        // only if it includes the nudged column.
        if (cellSymbols[left] == 2 && cellSymbols[middle] == 2 && cellSymbols[right] != 2
                && (nudgeReel == 0 || nudgeReel != 3)) {
            total += bet;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
        }
        if (cellSymbols[middle] == 2 && cellSymbols[right] == 2 && cellSymbols[left] != 2
                && (nudgeReel == 0 || nudgeReel != 1)) {
            total += bet;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 2 && cellSymbols[right] == 2 && cellSymbols[middle] != 2
                && (nudgeReel == 0 || nudgeReel != 2)) {
            total += bet;
            cellWinMask[left] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 2 && cellSymbols[middle] == 2 && cellSymbols[right] == 2) {
            total += bet << 1;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 3 && cellSymbols[middle] == 3 && cellSymbols[right] == 3) {
            total += bet * 5;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 4 && cellSymbols[middle] == 4 && cellSymbols[right] == 4) {
            total += bet * 7;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 5 && cellSymbols[middle] == 5 && cellSymbols[right] == 5) {
            total += bet * 10;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 6 && cellSymbols[middle] == 6 && cellSymbols[right] == 6) {
            total += bet * 20;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        if (cellSymbols[left] == 7 && cellSymbols[middle] == 7 && cellSymbols[right] == 7) {
            total += bet * 40;
            cellWinMask[left] = 1;
            cellWinMask[middle] = 1;
            cellWinMask[right] = 1;
        }
        return total;
    }

    /**
     * Counts bonus line wins.
     */
    private static int calculateBonusWins() {
        // Adds symbol 8 awards per played row. It flags rows and cells without clearing, so it
        // accumulates on top of calculateWins.
        int total = 0;
        int line = 0;
        if (spinResolved) {
            return 0;
        }

        if (lineBets[0] > 0) {
            line = scoreBonusLine(lineBets[0], 0, 1, 2);
            total += line;
            if (line > 0) {
                lineWinFlags[0] = 1;
            }
        }

        if (lineBets[1] > 0) {
            line = scoreBonusLine(lineBets[1], 3, 4, 5);
            total += line;
            if (line > 0) {
                lineWinFlags[1] = 1;
            }
        }

        if (lineBets[2] > 0) {
            line = scoreBonusLine(lineBets[2], 6, 7, 8);
            total += line;
            if (line > 0) {
                lineWinFlags[2] = 1;
            }
        }

        if (lineBets[3] > 0) {
            line = scoreBonusLine(lineBets[3], 9, 10, 11);
            total += line;
            if (line > 0) {
                lineWinFlags[3] = 1;
            }
        }
        return total;
    }

    /**
     * Scores one line for bonus play.
     */
    private static int scoreBonusLine(int bet, int left, int middle, int right) {
        int total = 0;
        // Each symbol 8 on a played row adds a flat 100, whatever the bet size. After a nudge,
        // only the 8 in the nudged column counts. For example, 8, 3, 8 gives 200 with no nudge and
        // 100 with nudgeReel 3.
        if (bet > 0 && (cellSymbols[left] == 8 || cellSymbols[middle] == 8 || cellSymbols[right] == 8)) {
            if (cellSymbols[left] == 8 && (nudgeReel == 0 || nudgeReel == 1)) {
                total += 100;
                cellWinMask[left] = 1;
            }
            if (cellSymbols[middle] == 8 && (nudgeReel == 0 || nudgeReel == 2)) {
                total += 100;
                cellWinMask[middle] = 1;
            }
            if (cellSymbols[right] == 8 && (nudgeReel == 0 || nudgeReel == 3)) {
                total += 100;
                cellWinMask[right] = 1;
            }
        }
        return total;
    }

    /**
     * Formats amount before it is shown.
     */
    private static String formatAmount(int value) {
        // Starts with text from Midlet.getText, then writes whole units and a two-digit fraction,
        // omitting the fraction when it is zero. For example, 1205 gives 12.05, 1250 gives 12.50
        // and 1200 gives 12.
        StringBuffer buffer = new StringBuffer(Midlet.getText(""));
        if (value == value / 100 * 100) {
            buffer.append(Integer.toString(value / 100));
        } else {
            buffer.append(Integer.toString(value / 100));
            buffer.append(".");
            if (value - value / 100 * 100 < 10) {
                buffer.append("0");
            }
            buffer.append(Integer.toString(value - value / 100 * 100));
        }
        return buffer.toString();
    }

    /**
     * Formats the bet total the same way as formatAmount, for the bet text box.
     */
    private static String formatBet(int value) {
        StringBuffer buffer = new StringBuffer(Midlet.getText(""));
        if (value == value / 100 * 100) {
            buffer.append(Integer.toString(value / 100));
        } else {
            buffer.append(Integer.toString(value / 100));
            buffer.append(".");
            if (value - value / 100 * 100 < 10) {
                buffer.append("0");
            }
            buffer.append(Integer.toString(value - value / 100 * 100));
        }
        return buffer.toString();
    }

    /**
     * Runs one frame of the game loop.
     */
    public static void updateGame() {
        // After anything resets stepTimer to 0, the first call only starts timing, zeroes frame
        // and selects screen 2.
        if (stepTimer == 0L) {
            stepTimer = System.currentTimeMillis();
            frame = 0;
            screenState = 2;
            return;
        }

        long now = System.currentTimeMillis();
        // Each state has its own frame length, taken from frameDurations.
        long frameLength = frameDurations[gameState];

        if (gameState == 1) {
            if (idleStart == 0L) {
                idleStart = System.currentTimeMillis();
            }
            long idleNow = System.currentTimeMillis();
            if (gameState == 1) {
                // After more than idleTimeoutMs in state 1 without input resetting idleStart, a
                // sound plays and the idle screen of state 2 starts.
                if (idleTimeoutMs < idleNow - idleStart) {
                    midlet.playSound(3);
                    idleStart = System.currentTimeMillis();
                    gameState = 2;
                    frame = 0;
                }
            } else if (idleWarnMs < idleNow - idleStart) {
                midlet.playSound(3);
                idleStart = System.currentTimeMillis();
            }
        }

        // Frames advance only when the elapsed time exceeds the state's frame length. All state
        // transitions below happen inside one step, in order.
        if (now - stepTimer > frameLength) {
            stepTimer = System.currentTimeMillis();
            frame++;

            // The bet text stays up for two frames of state 1, and is cleared at once in any other
            // state.
            if (gameState == 1 && frame >= 2) {
                showBetText = false;
            }

            if (gameState != 1) {
                showBetText = false;
            }

            // The press animation of state 3 covers frames 1 to 3; on the fourth step, state 4
            // begins and the spin request goes out. Bets, holds, nudges and the hash are each
            // encrypted under a key from the password plus the current sequenceNumber.
            if (gameState == 3 && frame > 3) {
                gameState = 4;
                frame = 0;
                StringBuffer msg = new StringBuffer();
                msg.append("opcode=2");
                msg.append("&username=");
                msg.append(Midlet.encrypt(Midlet.makeKey("username"), Midlet.username));
                msg.append("&password=");
                msg.append(Midlet.encrypt(Midlet.makeKey("password"), Midlet.password));
                msg.append("&game_id=");
                msg.append(Midlet.gameId);
                msg.append("&lang_id=");
                msg.append(Midlet.langId);
                msg.append("");

                // Bets are sent as four values, each followed by ';' (for example 50;0;100;0;),
                // and holds as three digits (for example 101 when columns 1 and 3 are held).
                String betsLine = "";
                for (int i = 0; i < 4; i++) {
                    betsLine = betsLine + Integer.toString(lineBets[i]) + ";";
                }
                msg.append(Midlet.encrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), betsLine));
                msg.append("&holds=");

                String holdsLine = "";
                for (int i = 0; i < 3; i++) {
                    holdsLine = holdFlags[i] == 1 ? holdsLine + "1" : holdsLine + "0";
                }
                msg.append(Midlet.encrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), holdsLine));
                msg.append("&nudge=");

                String nudges = nudgeLog.toString();
                msg.append(Midlet.encrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), nudges));
                msg.append("&hash=");
                msg.append(Midlet.encrypt(Midlet.makeKey(Midlet.password + Midlet.sequenceNumber), Midlet.password + Midlet.username.toUpperCase()));
                ServerConnection.send(1, msg.toString());
            }

            // A free column gets its stop sound at frame 5, 12 or 19, one step before its shift
            // reaches 0 at frame 6, 13 or 20.
            if (gameState == 5 && (frame == 5 && holdFlags[0] == 0 || frame == 12 && holdFlags[1] == 0
                    || frame == 19 && holdFlags[2] == 0)) {
                midlet.playSound(5);
            }

            // Held columns skip their 7 frames: a held column 1 jumps from frame 7 to 14. Because
            // the checks run in order, a held column 2 then jumps from 14 to 21 in the same step,
            // and the finish test below runs at once.
            if (gameState == 5 && holdFlags[1] == 1 && frame == 7) {
                frame = 14;
            }
            if (gameState == 5 && holdFlags[2] == 1 && frame == 14) {
                frame = 21;
            }
            // The new balance appears at frame 20, before the round is prepared at frame 21.
            if (gameState == 5 && frame == 20) {
                credits = newCredits;
            }

            // Finishing the stop animation applies the round through prepareRound and returns to
            // state 1, playing a sound if all three columns were held.
            if (gameState == 5 && frame >= 21) {
                credits = newCredits;
                if (holdFlags[0] == 1 && holdFlags[1] == 1 && holdFlags[2] == 1) {
                    midlet.playSound(5);
                }
                prepareRound();
                frame = 0;
                gameState = 1;
                // The win screen follows only when there is a win and no nudges remain, or in
                // bonus mode. With nudges left, play stays in state 1 so the player can nudge.
                if ((pendingWin > 0 && nudgesLeft == 0) || mode == 1) {
                    frame = 0;
                    gameState = 6;
                }
                // An idleStart of 1 makes the next idle check in state 1 see a huge elapsed time,
                // so the next step enters state 2 and shows the jackpot screen. Its fresh
                // idleStart then gates dismissal.
                if (jackpotWaiting) {
                    jackpotAwarded = false;
                    gameState = 1;
                    idleStart = 1L;
                }
            }

            if (gameState == 6 && frame == 1) {
                midlet.playSound(10);
            }
            // Ordinary wins show until frame 5 and then return to state 1. In bonus mode, state 6
            // lasts to frame 8 and hands over to state 7.
            if (gameState == 6 && frame > 5 && mode != 1) {
                frame = 0;
                gameState = 1;
            }
            if (gameState == 6 && frame > 8 && mode == 1) {
                gameState = 7;
                frame = 0;
            }
            if (gameState == 7 && frame == 1) {
                midlet.playSound(10);
            }
            if (gameState == 7 && frame > 8) {
                gameState = 1;
                frame = 0;
            }
            // The info message lasts six frames and the help overlay eight, each returning to
            // state 1.
            if (gameState == 8 && frame >= 6) {
                gameState = 1;
                frame = 0;
            }

            if (gameState == 10 && frame >= 8) {
                gameState = 1;
                frame = 0;
            }

            // One frame step into state 11, the nudged column moves one row: each of its cells
            // takes the symbol three indexes later, and rows up to index 29 read up to index 32,
            // pulling the next off-screen symbol into view.
            if (gameState == 11 && frame >= 1) {
                for (int row = nudgeReel - 1; row < 30; row += 3) {
                    cellSymbols[row] = cellSymbols[row + 3];
                }
                // Scoring runs with nudgeReel still set, so only combinations using the nudged
                // column pay.
                pendingWin = calculateWins();
                pendingBonus = calculateBonusWins();
                spinResolved = false;
                if (pendingWin + pendingBonus > 0) {
                    credits += pendingWin;
                    bonusBank += pendingBonus;
                    sessionWin += pendingWin;
                    // The line win goes to credits and sessionWin before pendingWin takes the
                    // bonus, so the displayed figure includes the bonus while credits do not.
                    pendingWin += pendingBonus;
                    sessionBonus += pendingBonus;
                    gameState = 6;
                    frame = 0;
                } else {
                    gameState = 1;
                    frame = 0;
                }
                // The remaining nudges and the log are saved after every nudge, so the
                // session-start path of processServerReply can replay them.
                savedRemaining = nudgesLeft;
                savedNudges = nudgeLog.toString();
                midlet.saveSettings();
            }
            screenState = 2;
        }
    }

    /**
     * Reel setup / animation trigger.
     */
    private static void dealReels() {
        // Copies the server's grid into cellSymbols and clears the win marks. It runs before
        // prepareRound, which scores cellSymbols.
        int row = 0;
        for (row = 0; row < 33; row++) {
            cellSymbols[row] = initialCells[row];
            cellWinMask[row] = 0;
        }

        // Filler symbols for the stop animation: nextInt() % 8 lies in -7..7, and negating and
        // adding 1 gives 1 to 8.
        for (row = 0; row < 33; row++) {
            int val = rng.nextInt() % 8;
            if (val < 0) {
                val *= -1;
            }
            // In mode 2, the filler is only symbol 1 or symbol 8.
            if (serverMode == 2) {
                val = rng.nextInt() % 2;
                if (val < 0) {
                    val *= -1;
                }
                if (val == 1) {
                    val = 7;
                }
            }
            val++;
            nextCells[row] = val;
        }
        // Both callers run this before credits takes newCredits, so the value is the balance
        // before the reply that mode 2 compares against.
        creditsBeforeSpin = credits;
    }

    /**
     * Applies the received round data and recalculates the bets and the win.
     */
    private static void prepareRound() {
        // Applies the staged reply values, resets nudges and holds, fits the bets to the credits,
        // and works out the win to show.
        jackpot = newJackpot;
        bonusBank = newBonusBank;
        mode = serverMode;
        holdEnabled = holdOption;
        // holdActive starts equal to holdOption, so a hold round opens with its prompt until a key
        // or tap clears it.
        holdActive = holdOption;
        nudgeCount = nudgeOption;
        nudgeReel = 0;

        // Granted nudges start the round with the nudge prompt and counter showing. Zero or
        // negative values disable both.
        if (nudgeCount > 0) {
            nudgesLeft = nudgeCount;
            nudgeActive = 1;
        } else {
            nudgeCount = 0;
            nudgesLeft = 0;
            nudgeActive = 0;
        }

        if (nudgesLeft > 0) {
            nudgeEnabled = 1;
        } else {
            nudgeEnabled = 0;
        }

        int start = 0;
        int line = 0;
        // The server-proposed bets become the live bets, and their sum is checked against the
        // credits below.
        for (line = 0; line < 4; line++) {
            lineBets[line] = lineBetOptions[line];
            start += lineBets[line];
            lineWinFlags[line] = 0;
        }

        // lower the bets from the last line until they fit the credits
        if (start > credits) {
            line = 3;
            while (line >= 0) {
                if (lineBets[line] == 50) {
                    lineBets[line] = 0;
                }
                if (lineBets[line] == 100) {
                    lineBets[line] = 50;
                }
                if (lineBets[line] == 200) {
                    lineBets[line] = 100;
                }

                start = 0;
                for (int idx = 0; idx < 4; idx++) {
                    start += lineBets[idx];
                }
                if (start <= credits) {
                    break;
                }

                if (lineBets[line] == 0) {
                    line--;
                }
            }
        }

        // Holds never carry over into the next round.
        for (line = 0; line < 3; line++) {
            holdFlags[line] = 0;
        }

        pendingWin = 0;
        // No win is reported for the session-start round. Mode 2 reports the change in credits; a
        // hold round reports 0 here; any other round is scored from the grid.
        if (gameState != 0) {
            if (mode == 2) {
                pendingWin = credits - creditsBeforeSpin;
            } else if (holdEnabled == 0) {
                pendingWin = calculateWins() + calculateBonusWins();
            }
        }

        // A jackpot win suppresses the normal win display and waits on the jackpot screen instead.
        if (!jackpotAwarded) {
            jackpotWaiting = false;
        } else {
            jackpotWaiting = true;
            pendingWin = 0;
        }

        // The spin-time bet text is hidden in hold rounds and in bonus mode.
        showSpinBetText = true;
        if (holdEnabled == 1) {
            showSpinBetText = false;
        }
        if (mode == 1) {
            showSpinBetText = false;
        }
        spinResolved = false;
    }

    /**
     * Frees images and other resources.
     */
    public static void releaseResources() {
        // Resets the flags to the unloaded state, closes an open connection, and drops every
        // image, the back buffer and the random generator, so resetGame and loadAssets must run
        // before the game is drawn again.
        ready = true;
        screenState = 0;
        gameState = 0;
        inputLocked = false;
        repaintPending = false;
        hasMessage = false;
        payoutTableOpen = false;
        if (Midlet.activeConnection != null) {
            ServerConnection.close();
        }
        background = null;
        blankImage = null;
        buttonsImage = null;
        fallImage = null;
        logoAnimImage = null;
        msgsImage = null;
        numbersImage = null;
        paylinesImage = null;
        payoutsImage = null;
        spinAnimImage = null;
        spinPressImage = null;
        symbolsImage01 = null;
        symbolsImage02 = null;
        topDisplayImage = null;
        topDisplayXImage = null;
        waitImage = null;
        xAnimImage = null;
        backBuffer = null;
        backGraphics = null;
        rng = null;
        System.gc();
    }

    /**
     * Stops the game loop and clears state.
     */
    public static void shutdown() {
        // Releases everything and clears running.
        releaseResources();
        running = false;
    }

    /**
     * Draws one cell of a sprite sheet. The clip is set to the destination rectangle, the whole
     * sheet is drawn shifted by (clipX, clipY) so the chosen cell falls inside the clip, and the
     * clip is then reset to the full screen. For example, symbol 3 uses clipY 49, drawing the
     * sheet 49 pixels higher.
     */
    private static void drawSprite(Graphics g, int screenWidth, int screenHeight, Image image, int x, int y,
            int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(image, x - clipX, y - clipY, 20);
        // Restoring the full-screen clip lets plain drawImage and text calls after a sprite draw
        // anywhere.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles pointer input.
     */
    public final void pointerPressed(int x, int y) {
        int small;
        int large;

        // The same prompt, help-overlay and lock checks as keyPressed run first, so a tap
        // dismisses prompts exactly like a key.
        if ((holdActive == 1 || nudgeActive == 1) && gameState == 1 && frame < 1) {
            return;
        }

        if (holdActive == 1) {
            holdActive = 0;
            return;
        }

        if (nudgeActive == 1) {
            nudgeActive = 0;
            if (pendingWin > 0) {
                gameState = 6;
                frame = 0;
            }
            return;
        }

        if (gameState == 10) {
            gameState = 1;
            frame = 0;
            idleStart = 0L;
            pendingKey = 0;
            repaintPending = true;
            return;
        }

        if (inputLocked) {
            return;
        }

        // Taps that reach a control are routed through keyPressed, which locks input itself; the
        // panning branches below set inputLocked directly.
        Midlet.onUserInput();
        if (gameState == 2 && jackpotWaiting) {
            long now = System.currentTimeMillis();
            if (inputCooldownMs < now - idleStart) {
                Midlet.leaveIdle();
                jackpotWaiting = false;
                gameState = 1;
                stepTimer = 0L;
                idleStart = 0L;
                inputLocked = false;
                return;
            }
            inputLocked = false;
            return;
        }

        stepTimer = 0L;
        idleStart = 0L;

        if (gameState == 2) {
            gameState = 1;
            Midlet.leaveIdle();
            inputLocked = false;
            return;
        }

        // With the payout table open on a small screen, a tap in the top or bottom third of the
        // height, or the left or right third of the width, re-anchors the table. For example, a
        // height of 200 gives y < 66 and y > 133.
        if (payoutTableOpen) {
            if (getHeight() < Midlet.layoutHeight) {
                large = getHeight() / 3;
                if (y < large && altLayoutY != 1) {
                    altLayoutY = 1;
                    pendingKey = 0;
                    repaintPending = true;
                    inputLocked = true;
                    return;
                }
                large = (getHeight() << 1) / 3;
                if (y > large && altLayoutY != 2) {
                    altLayoutY = 2;
                    pendingKey = 0;
                    repaintPending = true;
                    inputLocked = true;
                    return;
                }
            }

            if (getWidth() < Midlet.layoutWidth) {
                large = getWidth() / 3;
                if (x < large && altLayoutX != 1) {
                    altLayoutX = 1;
                    pendingKey = 0;
                    repaintPending = true;
                    inputLocked = true;
                    return;
                }
                large = (getWidth() << 1) / 3;
                if (x > large && altLayoutX != 2) {
                    altLayoutX = 2;
                    pendingKey = 0;
                    repaintPending = true;
                    inputLocked = true;
                    return;
                }
            }

            // Any other tap closes the table, because keyPressed maps every key to 42 while it is
            // open.
            keyPressed(42);
            return;
        }

        // Hit boxes include both edges, and the menu and spin buttons are tested before any other
        // control.
        if (x >= originX && x <= originX + menuBtnWidth && y >= originY + menuBtnY && y <= originY + menuBtnY + menuBtnHeight) {
            keyPressed(48);
            return;
        }

        if (x >= originX + spinBtnX && x <= originX + spinBtnX + spinBtnWidth && y >= originY + spinBtnY && y <= originY + spinBtnY + spinBtnHeight) {
            keyPressed(54);
            return;
        }

        // Bet cards respond only in rounds with no hold and no nudges. They map to keys 1 to 4, so
        // the bet rules in handlePendingKey still apply.
        if (holdEnabled == 0 && nudgeCount == 0) {
            int i = 0;
            for (i = 0; i < 4; i++) {
                if (x >= originX + lineXOffsets[i] && x <= originX + lineXOffsets[i] + cardWidth && y >= originY + lineYOffsets[i] && y <= originY + lineYOffsets[i] + cardHeight) {
                    if (i == 0) {
                        keyPressed(49);
                    }
                    if (i == 1) {
                        keyPressed(50);
                    }
                    if (i == 2) {
                        keyPressed(51);
                    }
                    if (i == 3) {
                        keyPressed(52);
                    }
                    return;
                }
            }
        }

        // Hold and nudge buttons share positions and both map to keys 1 to 3, letting
        // handlePendingKey decide between holding and nudging.
        if (holdEnabled == 1) {
            for (int i = 0; i < 3; i++) {
                if (x >= originX + holdXs[i] && x <= originX + holdXs[i] + buttonWidth && y >= originY + holdYs[i] && y <= originY + holdYs[i] + buttonHeight) {
                    if (i == 0) {
                        keyPressed(49);
                    }
                    if (i == 1) {
                        keyPressed(50);
                    }
                    if (i == 2) {
                        keyPressed(51);
                    }
                    return;
                }
            }
        }

        if (nudgesLeft > 0) {
            for (int i = 0; i < 3; i++) {
                if (x >= originX + holdXs[i] && x <= originX + holdXs[i] + buttonWidth && y >= originY + holdYs[i] && y <= originY + holdYs[i] + buttonHeight) {
                    if (i == 0) {
                        keyPressed(49);
                    }
                    if (i == 1) {
                        keyPressed(50);
                    }
                    if (i == 2) {
                        keyPressed(51);
                    }
                    return;
                }
            }
        }

        // A tap on the reels opens the payout table.
        if (x >= originX + centerBtnX && x <= originX + centerBtnX + centerBtnWidth && y >= originY + centerBtnY && y <= originY + centerBtnY + centerBtnHeight) {
            keyPressed(42);
            return;
        }

        // On a short screen, a tap on the jackpot digits or the credit digits flips the vertical
        // anchor. Other taps in the top or bottom third pan towards that edge.
        if (getHeight() < Midlet.layoutHeight) {
            if (x >= originX + digitsX - 1 && x <= originX + digitsX - 1 + digitWidth * 6 + 1 + 5 * digitGap && y >= originY + digitsY - 1 && y <= originY + digitsY - 1 + digitHeight + 1) {
                normalLayoutY = normalLayoutY == 1 ? 2 : 1;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }

            if (x >= originX + creditDigitXs[0] - 1 && x <= originX + creditDigitXs[5] - 1 + digitWidth && y >= originY + creditDigitYs[0] - 1 && y <= originY + creditDigitYs[5] - 1 + digitHeight + 1) {
                normalLayoutY = normalLayoutY == 1 ? 2 : 1;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }

            small = getHeight() / 3;
            if (y < small && normalLayoutY != 1) {
                normalLayoutY = 1;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }
            small = (getHeight() << 1) / 3;
            if (y > small && normalLayoutY != 2) {
                normalLayoutY = 2;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }
        }

        // On a narrow screen, taps in the left or right third pan horizontally, but only when that
        // changes the anchor.
        if (getWidth() < Midlet.layoutWidth) {
            small = getWidth() / 3;
            if (x < small && normalLayoutX != 1) {
                normalLayoutX = 1;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }
            small = (getWidth() << 1) / 3;
            if (x > small && normalLayoutX != 2) {
                normalLayoutX = 2;
                pendingKey = 0;
                repaintPending = true;
                inputLocked = true;
                return;
            }
        }

        // A tap on no control opens the help overlay through pendingKey 35.
        pendingKey = 35;
        repaintPending = true;
        inputLocked = true;
    }

    /** Maps raw key code to game action. */
    private int translateKey(int keyCode) {
        int action;
        try {
            // MIDP's getGameAction throws IllegalArgumentException for a code that is not a valid
            // key; such codes map to 0, meaning no game action.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        return action;
    }
}
