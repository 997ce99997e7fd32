/*
 * JUnit tests drive the running MIDlet as a user would, through Phone. Each test starts a fresh
 * local game server process with its own options, logs in from the menu, presses keys or taps the
 * screen, and reads the canvas's private statics by reflection. The MIDlet is started only once
 * per JVM, so saved settings and launchCount carry over from one test to the next. After each test
 * the game is left and the server stopped, so every test begins at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2-13 and 15 against the game server stand-in. */
public class GameTest {
    /**
     * Phone.start returns at once if the MIDlet is already running, so this launches it only once
     * per JVM.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(240, 320);
    }

    @After
    public void backToMenu() throws Exception {
        // The game is left while the server is still up, and only then is the server process
        // stopped.
        Phone.leave();
        Phone.stopServer();
    }

    static int[] cells() throws Exception {
        // The field holds a live array that the next spin rewrites, so a clone is needed to
        // compare before and after.
        return ((int[]) Phone.get("cellSymbols")).clone();
    }

    /** Spins with the spin key and waits for the reels to stop. */
    static void spin() throws Exception {
        Phone.key('6');
        waitIdle();
    }

    static void waitIdle() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                int state = SlotGameCanvas.gameState;
                // Waits, for up to 20 s, until input is unlocked with gameState 1 or 2; the extra
                // 300 ms lets the game thread finish the tick.
                return !SlotGameCanvas.inputLocked && (state == 1 || state == 2);
            }
        }, 20000);
        Thread.sleep(300);
    }

    @Test
    public void loginOpensGameFromReply() throws Exception {
        Phone.server("--credits", "100");
        Phone.open("anna", "secret");
        assertEquals(10000, Phone.getInt("credits"));
        assertEquals(10000, Phone.getInt("jackpot"));
        assertEquals(0, Phone.getInt("bonusBank"));
        int[] cells = cells();
        // All 33 cells must hold a symbol from 1 to 8.
        for (int i = 0; i < 33; i++) {
            assertTrue(cells[i] >= 1 && cells[i] <= 8);
        }
        assertEquals(1, Midlet.loginState);
    }

    @Test
    public void wrongPasswordShowsServerNotice() throws Exception {
        Phone.server();
        // The first login makes bob known with password "one"; key 0 leaves, and the second login
        // with "two" must produce an INFO alert carrying the server's text, then the menu once it
        // is dismissed.
        Phone.open("bob", "one");
        Phone.key('0');
        Phone.play("bob", "two");
        Phone.waitCurrent(Alert.class);
        Alert alert = (Alert) Midlet.display.getCurrent();
        assertEquals(AlertType.INFO, alert.getType());
        assertEquals("Wrong password for bob", alert.getString());
        Phone.command(Alert.DISMISS_COMMAND);
        Phone.waitCurrent(Form.class);
    }

    @Test
    public void betKeysAndCardsStepTheLineBets() throws Exception {
        Phone.server();
        Phone.open("carl", "pw");
        int[] bets = (int[]) Phone.get("lineBets");
        int[] steps = new int[] { 50, 100, 200, 0 };
        for (int i = 0; i < 4; i++) {
            Phone.key('1');
            assertEquals(steps[i], bets[0]);
        }
        Phone.key('4');
        assertEquals(50, bets[3]);
        // This tap sets the bet of the third line (index 2).
        Phone.tap(10, 190);
        assertEquals(50, bets[2]);
    }

    @Test
    public void spinPaysWhatIsShown() throws Exception {
        Phone.server("--credits", "100");
        Phone.open("dora", "pw");
        Phone.key('1');
        Phone.key('2');
        for (int i = 0; i < 4; i++) {
            int before = Phone.getInt("credits") + Phone.getInt("bonusBank");
            // the spin key, FIRE, the right soft key and a tap on the spin button
            if (i == 3) {
                Phone.tap(220, 290);
            } else {
                // Runs 0 to 2 press the spin key, the select key (-5) and the right soft key (-7)
                // in turn; run 3 taps the spin button.
                Phone.key(new int[] { '6', -5, -7 }[i]);
            }
            if (i == 0) {
                // 4 is the spin sound listed at Midlet.playSound.
                assertEquals(4, Phone.get(Midlet.class, "soundId"));
            }
            waitIdle();
            assertEquals(before - 100 + Phone.getInt("pendingWin"), Phone.getInt("credits") + Phone.getInt("bonusBank"));
        }
    }

    @Test
    public void heldReelIsKept() throws Exception {
        Phone.server("--hold", "1");
        Phone.open("eve", "pw");
        Phone.key('1');
        // The test spins until the server grants holds.
        while (Phone.getInt("holdEnabled") == 0) {
            spin();
        }
        Phone.key('#');
        Phone.key('1');
        assertEquals(1, ((int[]) Phone.get("holdFlags"))[0]);
        int[] before = cells();
        spin();
        int[] after = cells();
        // Checks cells 0, 3, 6 up to 30, one in every three, which must not change.
        for (int row = 0; row < 33; row += 3) {
            assertEquals(before[row], after[row]);
        }
    }

    @Test
    public void nudgeMovesReelAndComesBackAfterLogin() throws Exception {
        Phone.server("--nudge", "1");
        Phone.open("finn", "pw");
        Phone.key('1');
        spin();
        int granted = Phone.getInt("nudgesLeft");
        assertTrue(granted > 0);
        Phone.key('#');
        Phone.waitState(1);
        int[] before = cells();
        Phone.key('2');
        Phone.waitState(1);
        int[] after = cells();
        // After the nudge, cell 1 shows what was in cell 4, a shift of three positions.
        assertEquals(before[4], after[1]);
        assertEquals("2", SlotGameCanvas.savedNudges);
        int credits = Phone.getInt("credits");
        Phone.key('0');
        Phone.open("finn", "pw");
        // After a fresh login, the saved nudge string restores one nudge less, the same credits
        // and the nudged cell.
        assertEquals(granted - 1, Phone.getInt("nudgesLeft"));
        assertEquals(credits, Phone.getInt("credits"));
        assertEquals(after[1], cells()[1]);
    }

    @Test
    public void jackpotScreenIgnoresKeysForEightSeconds() throws Exception {
        Phone.server("--jackpot", "1");
        Phone.open("gina", "pw");
        int credits = Phone.getInt("credits");
        int jackpot = Phone.getInt("jackpot");
        Phone.key('1');
        spin();
        Phone.waitState(2);
        assertTrue(((Boolean) Phone.get("jackpotWaiting")).booleanValue());
        assertEquals(jackpot, Phone.getInt("jackpot"));
        // The jackpot is already credited: at least the old credits, less the 50 bet, plus the
        // jackpot.
        assertTrue(Phone.getInt("credits") >= credits - 50 + jackpot);
        Phone.key('#');
        // A key pressed during the first eight seconds leaves state 2 unchanged.
        assertEquals(2, SlotGameCanvas.gameState);
        Thread.sleep(8000);
        Phone.key('#');
        assertEquals(1, SlotGameCanvas.gameState);
    }

    @Test
    public void specialRounds() throws Exception {
        // mode 1: bets stay as they are and the next spin takes none
        Phone.server("--free", "1");
        Phone.open("hugo", "pw");
        Phone.key('1');
        spin();
        // Key 1 in mode 1 leaves the bet at 50, and the spin's total gains only pendingWin, with
        // no bet taken.
        assertEquals(1, Phone.getInt("mode"));
        Phone.key('1');
        assertEquals(50, ((int[]) Phone.get("lineBets"))[0]);
        int before = Phone.getInt("credits") + Phone.getInt("bonusBank");
        spin();
        assertEquals(before + Phone.getInt("pendingWin"), Phone.getInt("credits") + Phone.getInt("bonusBank"));
        // mode 2: the next spin deals only symbols 1 and 8
        Phone.leave();
        Phone.server("--bonus", "1");
        Phone.open("ida", "pw");
        Phone.key('1');
        spin();
        assertEquals(2, Phone.getInt("mode"));
        spin();
        int[] cells = cells();
        for (int i = 0; i < 33; i++) {
            assertTrue(cells[i] == 1 || cells[i] == 8);
        }
    }

    @Test
    public void payoutTableOpensAndCloses() throws Exception {
        Phone.server();
        Phone.open("jan", "pw");
        // The star key both opens and closes the payout table; a tap at the middle of the screen
        // opens it again.
        Phone.key('*');
        assertTrue(SlotGameCanvas.payoutTableOpen);
        assertEquals(3, SlotGameCanvas.screenState);
        Phone.key('*');
        assertTrue(!SlotGameCanvas.payoutTableOpen);
        Phone.tap(120, 170);
        assertTrue(SlotGameCanvas.payoutTableOpen);
    }

    @Test
    public void keyHelpOpensAndAnyKeyCloses() throws Exception {
        Phone.server();
        Phone.open("kim", "pw");
        // The pound key opens the key help (state 10), any key closes it, and a tap near the top
        // reopens it.
        Phone.key('#');
        assertEquals(10, SlotGameCanvas.gameState);
        Phone.key('5');
        assertEquals(1, SlotGameCanvas.gameState);
        Phone.tap(120, 20);
        assertEquals(10, SlotGameCanvas.gameState);
    }

    @Test
    public void attractModeAfterSixtySeconds() throws Exception {
        Phone.server();
        Phone.open("lea", "pw");
        // After 55 s the game is still in state 1; attract state 2 must follow within 20 more
        // seconds, with sound 3 playing.
        Thread.sleep(55000);
        assertEquals(1, SlotGameCanvas.gameState);
        Phone.waitState(2);
        assertEquals(3, Phone.get(Midlet.class, "soundId"));
        Phone.key('5');
        assertEquals(1, SlotGameCanvas.gameState);
    }

    @Test
    public void menuKeysReleaseTheGame() throws Exception {
        Phone.server();
        // Three ways out: key 0, the left soft key code -6, and a tap at the bottom-left corner.
        int[] keys = new int[] { '0', -6 };
        for (int i = 0; i < 3; i++) {
            Phone.open("max", "pw");
            if (i < 2) {
                Phone.key(keys[i]);
            } else {
                Phone.tap(10, 290);
            }
            assertTrue(SlotGameCanvas.ready);
            assertTrue(Midlet.display.getCurrent() instanceof Form);
        }
    }

    @Test
    public void redirectIsSavedAndUsed() throws Exception {
        // PORT is replaced by the server's port in Phone.server.
        Phone.server("--redirect", "http://127.0.0.1:PORT/moved");
        Phone.open("nina", "pw");
        String moved = "http://127.0.0.1:" + Phone.port + "/moved";
        assertEquals(moved, Midlet.serverUrl);
        // The URL is blanked so that only the saved record can restore it.
        Midlet.serverUrl = "";
        Midlet.readSettings();
        assertEquals(moved, Midlet.serverUrl);
        Phone.key('1');
        spin();
        // Phone.server sends the process output to this file, and the log must show the spin
        // request on the moved path.
        String log = new String(Files.readAllBytes(Paths.get("target/server-" + Phone.port + ".log")), "UTF-8");
        assertTrue(log.contains("/moved opcode=2"));
    }
}
