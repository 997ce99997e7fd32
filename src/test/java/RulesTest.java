/*
 * Checks the game's rules against a loopback HTTP server that answers each request with the next
 * queued reply string and records every request body. A test queues replies built with Midlet's
 * own key and encrypt calls, logs in, presses keys, and then reads canvas fields through Phone or
 * decrypts fields of the last spin request. The static replies and requests queues are shared by
 * all tests and emptied after each one. A reply must be queued before the action that sends the
 * request, because each request takes exactly one reply from the front of the queue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on, against scripted server replies. */
public class RulesTest {
    /**
     * The password is also the base of every key: the login reply's payload is keyed by PW alone
     * and later payloads by PW followed by the sequence number.
     */
    static final String PW = "pw";
    /**
     * Twenty-one cells appended after the twelve a test gives, so each round carries 33 cell
     * digits.
     */
    static final String OTHER_ROWS = "111111111111111111111";
    /**
     * Reply bodies waiting to be sent, taken first-in first-out by the handler.
     */
    static Vector replies = new Vector();
    /**
     * Request bodies in arrival order; spinField reads only the last one.
     */
    static Vector requests = new Vector();
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // 240x320, the size at which the whole layout shows, unlike SmallScreenTest's smaller
        // screen.
        Phone.start(240, 320);
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The body is recorded before a reply is taken, so spinField can read what the
                // client sent.
                requests.addElement(new String(readAll(exchange), "UTF-8"));
                byte[] body = ((String) replies.remove(0)).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static byte[] readAll(HttpExchange exchange) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = exchange.getRequestBody().read()) != -1) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    @After
    public void leave() throws Exception {
        // Tests that end on the menu Form are not left a second time.
        if (!(Midlet.display.getCurrent() instanceof Form)) {
            Phone.leave();
        }
        replies.clear();
        requests.clear();
    }

    /** A good reply: sequence n, the payload keyed as the client expects it. */
    static String reply(int n, boolean first, String payload) {
        // For example, reply(20, false, p) keys the payload with "pw20", while the login reply
        // keys it with "pw".
        String key = first ? PW : PW + n;
        // Fields split by '|': "x", code 0, an empty message, the sequence encrypted with PW, an
        // empty URL, the payload, a jackpot of 100 and a flag of 0.
        return "x|0||" + Midlet.encrypt(Midlet.makeKey(PW), "" + n) + "||" + Midlet.encrypt(Midlet.makeKey(key), payload)
                + "|100|0|";
    }

    static String round(int credits, String bets, String rows, int hold, int nudges) {
        // For example, round(500, "200;200;200;200", "111111111111", 0, 0) gives
        // "500#0#200;200;200;200#" followed by 33 ones, then "#0#0#0#".
        return credits + "#0#" + bets + "#" + rows + OTHER_ROWS + "#" + hold + "#" + nudges + "#0#";
    }

    /** Logs in with this round and closes the key help. */
    static void login(String round) throws Exception {
        // The URL is set again before each login because serverUrl is static and an earlier test
        // may have changed it.
        Midlet.serverUrl = url;
        // Sequence 7 means the first spin is keyed with PW+8, the key spinField decrypts with.
        replies.addElement(reply(7, true, round));
        Phone.open("rita", PW);
    }

    /** A field of the last spin request, decrypted with the spin's key. */
    static String spinField(String name) {
        String request = (String) requests.lastElement();
        // The +2 skips the '&' and the '='; the field must follow an '&', so the first field of a
        // request is not found.
        int start = request.indexOf("&" + name + "=") + name.length() + 2;
        int end = request.indexOf('&', start);
        // A field with no '&' after it runs to the end of the request.
        String value = request.substring(start, end < 0 ? request.length() : end);
        if (name.equals("lang_id")) {
            // The lang_id value is langId followed by the encrypted bets, so the prefix is cut off
            // before decoding.
            value = value.substring(Midlet.langId.length());
        }
        // Valid only for the first spin after login, since the key is fixed at PW+8.
        return Midlet.decrypt(Midlet.makeKey(PW + 8), Midlet.decode(value));
    }

    static void spin(String reply) throws Exception {
        replies.addElement(reply);
        Phone.key('6');
        // Waits until the spin's round has been handled before the test reads any state.
        GameTest.waitIdle();
    }

    @Test
    public void payTableScoresEveryLineAndBonusSymbol() throws Exception {
        login(round(10000, "50;50;50;50", "111111111111", 0, 0));
        // 7-7-7 pays 40x, a 2-2 pair 1x, 2-_-2 1x and its bonus 8 one unit, 3-3-3 5x
        spin(reply(20, false, round(12300, "50;50;50;50", "777221282333", 0, 0)));
        // The bets are sent with a trailing ';' after each line.
        assertEquals("50;50;50;50;", spinField("lang_id"));
        // Rows 7-7-7, 2-2-1, 2-8-2 and 3-3-3 at bet 50 give 50*40 + 50 + 50 + 100 + 50*5 = 2450.
        assertEquals(2000 + 50 + 50 + 100 + 250, Phone.getInt("pendingWin"));
        // The credits shown are the server's 12300, not a total the client works out.
        assertEquals(12300, Phone.getInt("credits"));
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, (int[]) Phone.get("lineWinFlags"));
    }

    @Test
    public void shownAmountsKeepTwoDigitsOfCents() throws Exception {
        login(round(10000, "50;0;0;0", "111111111111", 0, 0));
        // a bonus round (mode 2) shows what the credits grew by
        spin(reply(20, false, "10105#2#50;0;0;0#111111111111" + OTHER_ROWS + "#0#0#0#"));
        // 10105 - 10000 = 105 cents, the amount the credits grew by.
        assertEquals(105, Phone.getInt("pendingWin"));
        for (String name : new String[] { "formatAmount", "formatBet" }) {
            java.lang.reflect.Method format = SlotGameCanvas.class.getDeclaredMethod(name, int.class);
            format.setAccessible(true);
            // Both formatters are private and static and turn 105 into "1.05".
            assertEquals("1.05", format.invoke(null, Phone.getInt("pendingWin")));
        }
    }

    @Test
    public void betsAreLoweredFromTheLastLineToFitTheCredits() throws Exception {
        login(round(500, "200;200;200;200", "111111111111", 0, 0));
        // From 800 against 500 credits: the last line drops 200, 100, 50, 0 (600), then the third
        // line drops to 100 (500), which fits.
        assertArrayEquals(new int[] { 200, 200, 100, 0 }, (int[]) Phone.get("lineBets"));
    }

    @Test
    public void holdKeysMarkReelsAndAreSent() throws Exception {
        // the key that closes the key help has dismissed the hold prompt first
        login(round(10000, "50;0;0;0", "111111111111", 1, 0));
        Phone.key('1');
        Phone.key('3');
        // Pressing '3' twice turns reel 3's hold on and off again, so only reel 1 stays held.
        Phone.key('3');
        assertArrayEquals(new int[] { 1, 0, 0 }, (int[]) Phone.get("holdFlags"));
        assertArrayEquals(new int[] { 50, 0, 0, 0 }, (int[]) Phone.get("lineBets"));
        // a round that offers holds shows no win
        spin(reply(20, false, round(9950, "50;0;0;0", "777111111111", 1, 0)));
        // The holds go out as one digit per reel.
        assertEquals("100", spinField("holds"));
        assertEquals(0, Phone.getInt("pendingWin"));
    }

    @Test
    public void nudgesPayOnlyNewWinsOfTheirReelAndComeBackAtLogin() throws Exception {
        // Rows 1-2-5, 2-3-8, 4-4-7 and 1-1-1 with two nudges; only the first row has a bet.
        String round = round(10000, "50;0;0;0", "125238447111", 0, 2);
        login(round);
        Phone.key('1');
        Phone.waitState(1);
        // reel 1 up one row: 2-2-5 pays the pair
        assertEquals(10050, Phone.getInt("credits"));
        Phone.key('3');
        Phone.waitState(1);
        // reel 3 up one row: 2-2-8 is the same pair, not paid again; its 8 goes to the bonus bank
        assertEquals(10050, Phone.getInt("credits"));
        assertEquals(100, Phone.getInt("bonusBank"));
        // The nudged reels are kept as digits in the order they were pressed.
        assertEquals("13", SlotGameCanvas.savedNudges);
        Phone.leave();
        // Logging in with the same round replays the saved nudges: credits, bonus bank and the
        // first row come back as they were.
        login(round);
        assertEquals(10050, Phone.getInt("credits"));
        assertEquals(100, Phone.getInt("bonusBank"));
        assertArrayEquals(new int[] { 2, 2, 8 }, java.util.Arrays.copyOf((int[]) Phone.get("cellSymbols"), 3));
        spin(reply(20, false, round(10000, "50;0;0;0", "111111111111", 0, 0)));
        // The saved nudges go out with the next spin, after which the session win is back to 0.
        assertEquals("13", spinField("nudge"));
        assertEquals(0, SlotGameCanvas.sessionWin);
    }

    @Test
    public void noCreditsOrNoBetShowsInfoBox() throws Exception {
        login(round(0, "0;0;0;0", "111111111111", 0, 0));
        Phone.key('1');
        // State 8 is the info box; waitState(1) below waits for it to close.
        assertEquals(8, SlotGameCanvas.gameState);
        Phone.waitState(1);
        Phone.key('6');
        assertEquals(8, SlotGameCanvas.gameState);
        Phone.leave();
        // Credits but no bet give the same info box on a spin.
        login(round(100, "0;0;0;0", "111111111111", 0, 0));
        Phone.key('6');
        assertEquals(8, SlotGameCanvas.gameState);
    }

    @Test
    public void replyErrorsShowAlertsAndTheMenu() throws Exception {
        Midlet.serverUrl = url;
        // The same code-10 reply is sent twice, and the test expects INFO the first time and ERROR
        // the second; the others are unparseable text, a non-numeric jackpot, code 3 and payloads
        // that cannot be decrypted.
        String[] bad = new String[] { "x|10|Closed today||||5|0|", "x|10|Closed today||||5|0|", "nonsense",
                "x|10|Closed today||||none|0|", "x|3|||||5|0|", "x|0||zz||zz|5|0|" };
        AlertType[] types = new AlertType[] { AlertType.INFO, AlertType.ERROR, AlertType.ERROR, AlertType.ERROR,
                AlertType.ERROR, AlertType.ERROR };
        for (int i = 0; i < bad.length; i++) {
            replies.addElement(bad[i]);
            Phone.play("rita", PW);
            Phone.waitCurrent(Alert.class);
            assertEquals(types[i], ((Alert) Midlet.display.getCurrent()).getType());
            Phone.command(Alert.DISMISS_COMMAND);
            // Each round must end on the menu Form so the next Play starts from it.
            Phone.waitCurrent(Form.class);
        }
    }
}
