/*
 * Runs a slot game on MIDP. It reads the JAD properties and one saved record, then builds a login
 * form and starts a game thread. Each frame, that thread polls the static flags of SlotGameCanvas.
 * The class also offers font fitting, word wrapping, generated tones, QWERTY key mapping and an
 * RC4 cipher with hex encoding. The public static fields are state shared with the canvas and with
 * ServerConnection, which reads serverUrl and activeConnection. startApp must run first, because
 * showMenu and showMessage use the display and form it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Slot game MIDlet.
 * Starts the game, shows the menu and messages, keeps the settings and drives the canvas.
 */
public final class Midlet extends MIDlet implements CommandListener, Runnable {
    public static Display display;
    /** The open server connection, closed by ServerConnection.close(). */
    public static HttpConnection activeConnection;
    public static String serverUrl = "";
    public static String version = "";
    public static String phoneId = "";
    public static String gameId = "";
    public static String langId = "";
    public static String queryParams = "";
    public static String querySuffix = "";
    public static String username = "";
    public static String password = "";
    public static int sequenceNumber;
    public static int loginState;
    public static int launchCount;
    public static boolean firstNotice = true;
    public static int textColor = 0xFFFFFF;
    public static long lastInputTime;
    public static int layoutWidth = 240;
    public static int layoutHeight = 320;
    static Command playCommand;
    static Command exitCommand;
    private static Form menu;
    private static TextField userField;
    private static TextField passwordField;
    private static Player player;
    private static int soundId;

    /**
     * MIDP calls startApp again when the app resumes after pauseApp, and a non-null display means
     * setup is done. Without this guard, a second canvas and a second game thread would be
     * created.
     */
    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        serverUrl = property("Server-URL");
        version = property("Game-Version");
        phoneId = property("Phone-Id");
        gameId = property("Game-Id");
        langId = property("Lang-Id");
        queryParams = property("Query-Params");
        querySuffix = property("Query-Suffix");
        // The record is read before launchCount is incremented, so the count grows from the saved
        // value. It is saved right away so the increment survives even if no later save happens.
        readSettings();
        launchCount++;
        saveSettings();
        // One entry for each game state, 0 to 11; each starts at one frameDelay.
        SlotGameCanvas.frameDurations = new long[12];
        for (int state = 0; state < 12; state++) {
            SlotGameCanvas.frameDurations[state] = SlotGameCanvas.frameDelay;
        }
        // the info box and the key help are read: their frames are ten times as long
        SlotGameCanvas.frameDurations[8] = SlotGameCanvas.frameDelay * 10;
        SlotGameCanvas.frameDurations[10] = SlotGameCanvas.frameDelay * 10;
        new SlotGameCanvas(this);
        menu = new Form("");
        userField = new TextField("Username", "", 32, TextField.ANY);
        passwordField = new TextField("Password", "", 32, TextField.PASSWORD);
        menu.append(userField);
        menu.append(passwordField);
        playCommand = new Command("Play", Command.OK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        menu.addCommand(playCommand);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
        // The game thread starts before the menu is shown and keeps looping for as long as
        // SlotGameCanvas.running is true.
        new Thread(this).start();
        showMenu();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SlotGameCanvas.shutdown();
    }

    /** A JAD property, "" when absent. */
    private String property(String name) {
        // getAppProperty returns null for a key the JAD lacks, so every string field stays
        // non-null and writeUTF can store it.
        String value = getAppProperty(name);
        return value == null ? "" : value;
    }

    /**
     * The game thread: hands replies and keys to the canvas and runs its frames.
     */
    public void run() {
        // While the canvas is ready the thread idles, still sleeping one frameDelay per pass. The
        // loop only ends when running goes false.
        while (SlotGameCanvas.running) {
            if (!SlotGameCanvas.ready) {
                step();
            }
            try {
                Thread.sleep(SlotGameCanvas.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The order matters. A server reply is handled first and can set ready, which stops the tick
     * at once. Screen state 1 only loads assets, and only on the first run. Keys are handled only
     * when no spin or nudge is running, and updateGame is skipped while the payout table is open.
     */
    private static void step() {
        if (SlotGameCanvas.hasMessage) {
            // The flag is cleared before processing, so each reply is processed only once.
            SlotGameCanvas.hasMessage = false;
            SlotGameCanvas.processServerReply();
        }
        if (SlotGameCanvas.ready) {
            return;
        }
        if (SlotGameCanvas.screenState == 1) {
            if (SlotGameCanvas.firstRun) {
                SlotGameCanvas.firstRun = false;
                SlotGameCanvas.loadAssets();
            }
            return;
        }
        // state 5 is painted and made current here, before updateGame() turns it into 2
        SlotGameCanvas.loadAssets();
        if (!busy()) {
            if (SlotGameCanvas.repaintPending) {
                SlotGameCanvas.repaintPending = false;
                // handlePendingKey can release the game, for example to return to the menu, so
                // ready is checked again before inputLocked is touched.
                SlotGameCanvas.handlePendingKey();
                if (SlotGameCanvas.ready) {
                    return;
                }
            }
            // a key that started a spin or a nudge keeps the input locked until it ends
            SlotGameCanvas.inputLocked = busy();
        }
        if (!SlotGameCanvas.payoutTableOpen) {
            SlotGameCanvas.updateGame();
        }
    }

    /** True while the reels spin or a nudge runs: keys wait until it ends. */
    private static boolean busy() {
        int state = SlotGameCanvas.gameState;
        return state == 0 || state == 3 || state == 4 || state == 5 || state == 11;
    }

    /**
     * Shows the menu with the saved username and password.
     */
    public static void showMenu() {
        // The fields are refilled from the statics, since readSettings, a Play choice or direct
        // assignment may have changed them since the form was last shown.
        userField.setString(username);
        passwordField.setString(password);
        display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == playCommand) {
            username = userField.getString();
            password = passwordField.getString();
            // The credentials are saved before resetGame, so they persist even if the game never
            // starts.
            saveSettings();
            SlotGameCanvas.resetGame();
        } else if (c == exitCommand) {
            // notifyDestroyed does not call destroyApp, so shutdown is called here explicitly
            // before the MIDlet ends.
            SlotGameCanvas.shutdown();
            notifyDestroyed();
        }
    }

    /**
     * Shows an alert (type 0 an error, 1 a notice); the game is released and the menu follows.
     */
    public static void showMessage(int type, String title, String text) {
        // The game is released before the alert appears, so the menu, not the canvas, is what
        // comes back.
        SlotGameCanvas.releaseResources();
        Alert alert = new Alert(title, text, null, type == 0 ? AlertType.ERROR : AlertType.INFO);
        // With FOREVER the user must dismiss the alert; setCurrent(alert, menu) then shows the
        // menu.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, menu);
    }

    /**
     * Saves the settings and the unfinished round in one record.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record layout, in order, is three UTF strings and an int, then one UTF string
            // and four ints, then one UTF string. readSettings must read exactly this order, or
            // every later field is misread.
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeInt(loginState);
            out.writeUTF(serverUrl);
            out.writeInt(launchCount);
            out.writeInt(SlotGameCanvas.sessionWin);
            out.writeInt(SlotGameCanvas.sessionBonus);
            out.writeInt(SlotGameCanvas.savedRemaining);
            // writeUTF cannot take null, so a missing nudge string is stored as an empty one.
            out.writeUTF(SlotGameCanvas.savedNudges == null ? "" : SlotGameCanvas.savedNudges);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The store holds a single record. The first save adds it, and since RMS gives the
            // first record ID 1, later saves overwrite ID 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved settings; a saved server URL replaces the JAD's.
     */
    static void readSettings() {
        try {
            // The store is opened with create set to true, so the first launch finds an empty
            // store instead of an exception.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                username = in.readUTF();
                password = in.readUTF();
                loginState = in.readInt();
                String url = in.readUTF();
                // An empty saved URL keeps the JAD's value. A redirect stored earlier takes
                // priority over the JAD.
                if (url.length() > 0) {
                    serverUrl = url;
                }
                launchCount = in.readInt();
                SlotGameCanvas.sessionWin = in.readInt();
                SlotGameCanvas.sessionBonus = in.readInt();
                SlotGameCanvas.savedRemaining = in.readInt();
                SlotGameCanvas.savedNudges = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Texts are handed back as they are. */
    public static String getText(String text) {
        return text;
    }

    /**
     * The sizes are ordered from largest to smallest, and both search loops below rely on this to
     * stop at the largest fit.
     */
    private static final int[] FONT_SIZES = new int[] { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };

    /**
     * The largest system font no taller than the given pixels (the smallest if none is).
     */
    public static Font fontForHeight(int height) {
        Font font = null;
        // Example: at a limit of 14 pixels with large 22, medium 16 and small 12, the large and
        // medium fonts fail and small is returned. If none fits, the loop ends with the last font
        // it tried, which is small.
        for (int i = 0; i < FONT_SIZES.length; i++) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[i]);
            if (font.getHeight() <= height) {
                break;
            }
        }
        return font;
    }

    /**
     * Word-wraps text into lines (null after the last), in the given font or, when it is null,
     * in the largest system font with which the text fits. Returns the font used.
     */
    public static Font wrapText(String text, Font font, int maxWidth, int maxHeight, String[] lines) {
        if (font != null) {
            // A given font is used as is, with no height check, so the lines may need more than
            // maxHeight.
            wrap(text, font, maxWidth, lines);
            return font;
        }
        for (int i = 0; i < FONT_SIZES.length; i++) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[i]);
            int count = wrap(text, font, maxWidth, lines);
            // The height is the line count times the font height plus a 1-pixel gap, minus the
            // trailing gap. Three lines at 16 pixels need 3 * 17 - 1 = 50. If no size fits, lines
            // keep the small-font wrap. Empty text gives 0 lines, -1 pixels, so the large font
            // wins.
            if (count * (font.getHeight() + 1) - 1 <= maxHeight) {
                break;
            }
        }
        return font;
    }

    /**
     * The text is split on single spaces, and pos may reach text.length() so the last word is
     * still handled. Runs of spaces give empty words, which are skipped. One slot of lines is
     * always kept for the null terminator. Once only that slot and one line remain, words keep
     * joining the last line past maxWidth. A word wider than maxWidth is never broken. The
     * returned count excludes the null.
     */
    private static int wrap(String text, Font font, int maxWidth, String[] lines) {
        StringBuffer line = new StringBuffer();
        int count = 0;
        int pos = 0;
        while (pos <= text.length()) {
            int space = text.indexOf(' ', pos);
            if (space < 0) {
                space = text.length();
            }
            String word = text.substring(pos, space);
            // Trace "ab cd" where only "ab" fits: "ab" starts the line. Then "ab cd" is too wide,
            // so "ab" is stored and "cd" starts a new line. At the end "cd" is stored and null
            // follows, giving a count of 2.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > maxWidth && count < lines.length - 1) {
                lines[count++] = line.toString();
                line.setLength(0);
            }
            if (word.length() > 0) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            pos = space + 1;
        }
        if (line.length() > 0 && count < lines.length - 1) {
            lines[count++] = line.toString();
        }
        lines[count] = null;
        return count;
    }

    /**
     * Plays a short sound: 3 attract, 4 spin, 5 reel stop or nudge, 10 win. Failures are ignored.
     */
    public static void playSound(int id) {
        // The previous player is closed first, so only one sound plays at a time.
        stopSound();
        soundId = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tone(id)), "audio/x-wav");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    private static void stopSound() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {
        }
        player = null;
    }

    /** A square-wave WAV (8 kHz, 8 bit, mono) with a pitch and length for each sound. */
    private static byte[] tone(int id) {
        // Any id other than 3, 4 or 5 gets 880 Hz. Lengths are in samples at 8000 per second: 4800
        // is 0.6 s, 480 is 0.06 s, and 1600 is 0.2 s.
        int hz = id == 3 ? 440 : id == 4 ? 660 : id == 5 ? 330 : 880;
        int length = id == 3 ? 4800 : id == 5 ? 480 : 1600;
        byte[] wav = new byte[44 + length];
        // Eleven 32-bit words make the 44-byte header. The loop below writes each word
        // little-endian, low byte first, and two of the words carry the sizes derived from length.
        int[] header = new int[] { 0x46464952, 36 + length, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, length };
        for (int i = 0; i < header.length; i++) {
            for (int b = 0; b < 4; b++) {
                wav[i * 4 + b] = (byte) (header[i] >> (b * 8));
            }
        }
        for (int i = 0; i < length; i++) {
            // i * hz * 2 / 8000 counts half-periods, with even ones high and odd ones low. At 880
            // Hz, samples 0 to 4 give 0 (high) and sample 5 gives 1 (low). The two levels sit
            // equally far from 0x80, the midpoint of unsigned 8-bit audio.
            wav[44 + i] = (byte) (i * hz * 2 / 8000 % 2 == 0 ? 0xA0 : 0x60);
        }
        return wav;
    }

    /** Records the time of the user's input. */
    public static void onUserInput() {
        lastInputTime = System.currentTimeMillis();
    }

    /** Leaving the attract mode: its sound stops. */
    public static void leaveIdle() {
        // Only the attract sound is stopped; a spin or win sound already playing is left to
        // finish.
        if (soundId == 3) {
            stopSound();
        }
    }

    /** Left soft key codes (back to the menu). */
    public static boolean isExitCommandKey(int keyCode) {
        return keyCode == -6 || keyCode == -21 || keyCode == 21;
    }

    /** Right soft key codes (spin). */
    public static boolean isSpinCommandKey(int keyCode) {
        return keyCode == -7 || keyCode == -22 || keyCode == 22;
    }

    /** The clear and back keys. */
    public static boolean isExitKey(int keyCode, int action) {
        return keyCode == -8 || keyCode == -11;
    }

    /** FIRE and the select keys. */
    public static boolean isSpinKey(int keyCode, int action) {
        return action == 8 || keyCode == -5 || keyCode == -20;
    }

    // number keys on QWERTY keypads
    public static boolean isKey1(int keyCode) {
        return keyCode == 'w' || keyCode == 'W';
    }

    public static boolean isKey2(int keyCode) {
        return keyCode == 'e' || keyCode == 'E';
    }

    public static boolean isKey3(int keyCode) {
        return keyCode == 'r' || keyCode == 'R';
    }

    public static boolean isKey4(int keyCode) {
        return keyCode == 's' || keyCode == 'S';
    }

    public static boolean isKey5(int keyCode) {
        return keyCode == 'd' || keyCode == 'D';
    }

    public static boolean isKey7(int keyCode) {
        return keyCode == 'z' || keyCode == 'Z';
    }

    public static boolean isKey8(int keyCode) {
        return keyCode == 'x' || keyCode == 'X';
    }

    public static boolean isKey9(int keyCode) {
        return keyCode == 'c' || keyCode == 'C';
    }

    public static boolean isStarKey(int keyCode) {
        return keyCode == 'a' || keyCode == 'A';
    }

    public static boolean isPoundKey(int keyCode) {
        return keyCode == 'q' || keyCode == 'Q';
    }

    /**
     * The protocol's key: an RC4 state set up from the text.
     */
    public static byte[] makeKey(String text) {
        // The key bytes are the UTF-8 form of the text. An empty text gets a one-byte key so the
        // modulo below never divides by zero.
        byte[] key = bytes(text);
        if (key.length == 0) {
            key = new byte[1];
        }
        byte[] state = new byte[256];
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        int j = 0;
        // Key scheduling: j adds the current table byte and the next key byte, wrapping the key by
        // its length, and entries i and j are then swapped. The permuted 256-byte table is what is
        // returned, not the raw key.
        for (int i = 0; i < 256; i++) {
            j = (j + (state[i] & 255) + (key[i % key.length] & 255)) & 255;
            byte swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }
        return state;
    }

    /** Encrypts text into hex digits, safe in a URL query. */
    public static String encrypt(byte[] key, String text) {
        byte[] data = crypt(key, bytes(text));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // OR-ing in 256 forces three hex digits, and dropping the first leaves exactly two.
            // For example, byte 0x0A becomes "10a", which becomes "0a".
            hex.append(Integer.toHexString((data[i] & 255) | 256).substring(1));
        }
        return hex.toString();
    }

    /** Hex digits back to bytes. */
    public static byte[] decode(String text) {
        // Two digits make one byte, so an odd trailing digit is dropped. A non-hex pair makes
        // parseInt throw NumberFormatException.
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String decrypt(byte[] key, byte[] decoded) {
        byte[] data = crypt(key, decoded);
        try {
            // The bytes are decoded as UTF-8, matching bytes(); only if that encoding is rejected
            // is the platform default used.
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    private static byte[] crypt(byte[] key, byte[] data) {
        byte[] state = new byte[256];
        // The table is copied, so the caller's key stays unchanged and every call restarts the
        // keystream from the same point. Because output is input XOR keystream, the same method
        // both encrypts and decrypts.
        System.arraycopy(key, 0, state, 0, 256);
        byte[] out = new byte[data.length];
        int i = 0;
        int j = 0;
        for (int n = 0; n < data.length; n++) {
            i = (i + 1) & 255;
            j = (j + (state[i] & 255)) & 255;
            byte swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            // state[i] + state[j] adds signed bytes, but & 255 keeps the same low eight bits the
            // unsigned sum would have, so the index is always 0 to 255.
            out[n] = (byte) (data[n] ^ state[(state[i] + state[j]) & 255]);
        }
        return out;
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }
}
