/*
 * Runs in name order on one phone started at 240x320, with no server, so a login gets no reply;
 * the z prefix keeps Exit for last. Between them, the tests check that start shows the menu and
 * stores the launch count, that a failed login still loads the images and saves the username, and
 * that Exit stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1, a login that gets no reply, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(240, 320);
    }

    @Test
    public void startShowsMenuAndCountsLaunch() throws Exception {
        assertTrue(Midlet.display.getCurrent() instanceof Form);
        assertEquals(1, Midlet.launchCount);
        // Zeroing the count and reading the settings again gives 1 back, so the count was stored
        // and not only kept in memory.
        Midlet.launchCount = 0;
        Midlet.readSettings();
        assertEquals(1, Midlet.launchCount);
    }

    @Test
    public void loginWithoutServerShowsErrorThenMenu() throws Exception {
        Phone.play("anna", "secret");
        Phone.waitCurrent(Alert.class);
        Alert alert = (Alert) Midlet.display.getCurrent();
        assertEquals(AlertType.ERROR, alert.getType());
        // the images loaded: the alert is the one for no reply, not for a failed load
        assertTrue(alert.getString() == null || !alert.getString().startsWith("doAction"));
        // The images loaded even though the login itself failed.
        assertTrue(SlotGameCanvas.ready);
        Phone.command(Alert.DISMISS_COMMAND);
        Phone.waitCurrent(Form.class);
        // The username typed for the failed login was stored in the settings.
        Midlet.readSettings();
        assertEquals("anna", Midlet.username);
    }

    @Test
    public void zExitEndsTheGame() throws Exception {
        // The game is no longer running once Exit is used.
        Phone.command(Midlet.exitCommand);
        assertTrue(!SlotGameCanvas.running);
    }
}
