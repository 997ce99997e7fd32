/*
 * Test harness that runs the MIDlet in MicroEmulator's headless mode, from a temporary copy of
 * slot.jad. It launches stubs/GameServer.java as a separate Java process on a free port and points
 * Midlet.serverUrl at it. Keys, taps and menu commands go in through DisplayAccess. waitFor polls
 * a Check every 50 ms until it holds or a deadline fails the test. Private statics are read and
 * written by reflection. Each key and tap then sleeps 400 ms, so the game thread, which steps once
 * per frameDelay, has time to react.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator's headless mode, driven as a user drives it,
 * and the game server stand-in from stubs/ on a free loopback port.
 */
public class Phone {
    interface Check {
        boolean ok() throws Exception;
    }

    static Process server;
    static int port;
    /**
     * Because a second Headless launch in the same JVM is skipped, every test class shares one
     * MIDlet.
     */
    static boolean started;

    /** Starts the MIDlet once per JVM, with the JAD's server URL on a port where nothing listens. */
    static void start(int width, int height) throws Exception {
        if (started) {
            return;
        }
        started = true;
        String jad = new String(Files.readAllBytes(Paths.get("slot.jad")), "UTF-8");
        File file = File.createTempFile("slot", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // Until server() assigns serverUrl, a request sent to the JAD's URL reaches no listening
        // server and fails.
        out.write(jad.replace("127.0.0.1:8088", "127.0.0.1:" + freePort()).getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] { "--resizableDevice", "" + width, "" + height, "--propertiesjad", file.getPath(),
                "--appclassloader", "system", "Midlet" });
        // The menu Form being current shows that startApp has finished.
        waitCurrent(Form.class);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed again so the game
        // server can bind to it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts the stand-in with these options (PORT stands for its port) and points the MIDlet at it. */
    static void server(String... options) throws Exception {
        stopServer();
        port = freePort();
        // The java launcher runs the single source file directly, with the port as its first
        // argument.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/GameServer.java", "" + port));
        for (int i = 0; i < options.length; i++) {
            command.add(options[i].replace("PORT", "" + port));
        }
        server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/server-" + port + ".log")).start();
        // Polls, for up to 30 s, until a socket to the port connects, meaning the server is
        // accepting connections.
        waitFor(new Check() {
            public boolean ok() {
                try {
                    new Socket("127.0.0.1", port).close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 30000);
        // This is set only after the server listens, and it replaces whatever URL readSettings
        // restored.
        Midlet.serverUrl = "http://127.0.0.1:" + port + "/";
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // The process is waited for, so the old server has exited before a new one starts.
            server.waitFor();
            server = null;
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Fills the menu and chooses Play. */
    static void play(String user, String password) {
        // The statics are set first, showMenu copies them into the form, and the Play command
        // reads them back from there.
        Midlet.username = user;
        Midlet.password = password;
        Midlet.showMenu();
        command(Midlet.playCommand);
    }

    /** Plays and waits for the game screen; closes the key help that opens on the first launches. */
    static void open(String user, String password) throws Exception {
        play(user, password);
        // Waits, for up to 20 s, until the canvas is current with gameState 10, then presses the
        // pound key until that state closes.
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return Midlet.display.getCurrent() instanceof SlotGameCanvas && SlotGameCanvas.gameState == 10;
            }
        }, 20000);
        while (SlotGameCanvas.gameState == 10) {
            key('#');
        }
        waitState(1);
    }

    /** Key 0 first closes what is open (prompt, help, payout table), then leaves the game. */
    static void leave() throws Exception {
        // At most 20 presses of key 0, with 400 ms after each, so up to 8 s.
        for (int i = 0; i < 20 && !SlotGameCanvas.ready; i++) {
            key('0');
        }
        if (!SlotGameCanvas.ready) {
            throw new AssertionError("the game did not close");
        }
    }

    static void command(Command command) {
        // The command is delivered as if chosen on the screen that is current at that moment.
        display().commandAction(command, Midlet.display.getCurrent());
    }

    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(400);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(400);
    }

    static void waitCurrent(final Class type) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return type.isInstance(Midlet.display.getCurrent());
            }
        }, 20000);
    }

    static void waitState(final int state) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return SlotGameCanvas.gameState == state && !SlotGameCanvas.inputLocked;
            }
        }, 20000);
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A check that throws ends the wait with that exception; a timeout throws an
        // AssertionError, which fails the test.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** A private static field of the canvas. */
    static Object get(String name) throws Exception {
        return get(SlotGameCanvas.class, name);
    }

    static Object get(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means only static fields can be read; setAccessible opens private
        // ones.
        return field.get(null);
    }

    static int getInt(String name) throws Exception {
        // The cast works only for int fields, which reflection boxes as Integer.
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = SlotGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
