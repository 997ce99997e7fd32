/*
 * STAND-IN for the slot game's server, which cannot be had: a plain HTTP server for this
 * machine only (loopback), written from what SlotGameCanvas sends and reads. It keeps the
 * accounts in memory and plays each round by the client's own pay table.
 *
 * Run:  java stubs/GameServer.java PORT [--credits UNITS] [--hold RATE] [--nudge RATE]
 *           [--free RATE] [--bonus RATE] [--jackpot RATE] [--redirect URL]
 * RATE is the chance (0 to 1) that a spin offers holds, grants nudges, brings a free round
 * (mode 1), a bonus round (mode 2) or the jackpot; --redirect sends a new server URL at login.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Serves a slot game over HTTP on the loopback address, keeping accounts, one shared jackpot and
 * each player's 33-cell grid in memory. The request body, or the URL query if the body is empty,
 * is split into form fields and routed by opcode: 8 logs in and creates a missing account, and 2
 * applies the last round's nudges, then charges the bets unless the mode is 1, deals and pays a
 * round. Fields are RC4-encrypted hex, keyed by fixed names, the password, or the password plus a
 * sequence number that each reply advances, so rounds must follow that order. The handler is
 * synchronized.
 */
public class GameServer {
    static class Account {
        String password;
        String lang;
        int balance, mode, hold, nudges, bonus, seq;
        int[] bets = new int[4];
        int[] cells = new int[33];
    }

    static final int[] PAY = { 0, 0, 2, 5, 7, 10, 20, 40, 0 };
    static final Map<String, Account> accounts = new HashMap<>();
    static final Random random = new Random();
    static int startCredits = 10000;
    static double holdRate, nudgeRate, freeRate, bonusRate, jackpotRate;
    static String redirect = "";
    static int jackpot = 10000;

    public static void main(String[] args) throws Exception {
        for (int i = 1; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--credits": startCredits = Integer.parseInt(value) * 100; break;
                case "--hold": holdRate = Double.parseDouble(value); break;
                case "--nudge": nudgeRate = Double.parseDouble(value); break;
                case "--free": freeRate = Double.parseDouble(value); break;
                case "--bonus": bonusRate = Double.parseDouble(value); break;
                case "--jackpot": jackpotRate = Double.parseDouble(value); break;
                case "--redirect": redirect = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("game server stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (query.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
            query = exchange.getRequestURI().getRawQuery();
        }
        String reply;
        try {
            Map<String, String> params = new HashMap<>();
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            reply = answer(params);
        } catch (Exception e) {
            reply = error(1, "Request not understood");
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + query + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String answer(Map<String, String> p) {
        String user = decrypt(key("username"), p.get("username"));
        String pw = decrypt(key("password"), p.get("password"));
        if ("8".equals(p.get("opcode"))) {
            return login(p, user, pw);
        }
        if ("2".equals(p.get("opcode"))) {
            return spin(p, user, pw);
        }
        return error(1, "Unknown request");
    }

    static String login(Map<String, String> p, String user, String pw) {
        String lang = p.get("lang_id");
        if (!(pw + user.toUpperCase() + p.get("version") + lang).equals(decrypt(key(pw), p.get("hash")))) {
            return error(2, "Bad hash");
        }
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account();
            a.password = pw;
            a.balance = startCredits;
            deal(a, new int[3], 0);
            accounts.put(user, a);
        } else if (!a.password.equals(pw)) {
            return error(10, "Wrong password for " + user);
        }
        a.lang = lang;
        int n = 1 + random.nextInt(9999);
        a.seq = n + 1;
        String url = redirect.isEmpty() ? "" : encrypt(key(pw), redirect);
        return reply(a, pw, n, key(pw), url, jackpot / 100, 0);
    }

    static String spin(Map<String, String> p, String user, String pw) {
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(pw)) {
            return error(3, "Not logged in");
        }
        byte[] k = key(pw + a.seq);
        if (!(pw + user.toUpperCase()).equals(decrypt(k, p.get("hash")))) {
            return error(2, "Bad hash");
        }
        // the encrypted bets follow the lang_id value
        String[] betText = decrypt(k, p.get("lang_id").substring(a.lang.length())).split(";");
        String holds = decrypt(k, p.get("holds"));
        String nudges = decrypt(k, p.get("nudge"));
        int[] bets = new int[4];
        int total = 0;
        for (int i = 0; i < 4; i++) {
            bets[i] = Integer.parseInt(betText[i]);
            if (bets[i] != 0 && bets[i] != 50 && bets[i] != 100 && bets[i] != 200) {
                return error(4, "Bad bet");
            }
            total += bets[i];
        }
        if (!holds.matches("[01]{3}") || !nudges.matches("[123]*") || nudges.length() > a.nudges) {
            return error(4, "Bad round");
        }
        // the nudges of the last round: each moves its reel up one row and pays that reel's lines
        for (char c : nudges.toCharArray()) {
            int slot = c - '0';
            for (int row = slot - 1; row < 30; row += 3) {
                a.cells[row] = a.cells[row + 3];
            }
            a.balance += lines(a.cells, a.bets, slot, false);
            a.bonus += lines(a.cells, a.bets, slot, true);
        }
        a.nudges = 0;
        if (total == 0 || a.mode != 1 && total > a.balance) {
            return error(5, "The bets do not fit the credits");
        }
        if (a.mode != 1) {
            a.balance -= total;
        }
        int[] held = new int[3];
        for (int r = 0; r < 3 && a.hold == 1; r++) {
            held[r] = holds.charAt(r) - '0';
        }
        int mode = a.mode;
        deal(a, held, mode);
        int win = lines(a.cells, bets, 0, false);
        int bonusWin = lines(a.cells, bets, 0, true);
        a.balance += win;
        if (mode == 2) {
            a.balance += bonusWin;
        } else {
            a.bonus += bonusWin;
        }
        jackpot += total / 10;
        int flag = 0;
        int shown = jackpot / 100;
        if (random.nextDouble() < jackpotRate) {
            flag = 1;
            a.balance += shown * 100;
            jackpot = 10000;
        }
        // the next round's offers
        a.nudges = flag == 0 && random.nextDouble() < nudgeRate ? 1 + random.nextInt(8) : 0;
        a.hold = flag == 0 && a.nudges == 0 && win + bonusWin == 0 && random.nextDouble() < holdRate ? 1 : 0;
        a.mode = random.nextDouble() < freeRate ? 1 : random.nextDouble() < bonusRate ? 2 : 0;
        a.bets = fit(bets, a.balance);
        int n = a.seq;
        a.seq = n + 1;
        return reply(a, pw, n, key(pw + n), "", shown, flag);
    }

    /** New cells, keeping the held reels; a bonus round deals only symbols 1 and 8. */
    static void deal(Account a, int[] held, int mode) {
        for (int i = 0; i < 33; i++) {
            if (held[i % 3] == 0) {
                a.cells[i] = mode == 2 ? (random.nextBoolean() ? 8 : 1) : 1 + random.nextInt(8);
            }
        }
    }

    /** The client's pay table over the four rows: line wins, or the bonus symbols (8). */
    static int lines(int[] c, int[] bets, int slot, boolean bonus) {
        int total = 0;
        for (int line = 0; line < 4; line++) {
            int bet = bets[line];
            int l = c[line * 3], m = c[line * 3 + 1], r = c[line * 3 + 2];
            if (bet == 0) {
                continue;
            }
            if (bonus) {
                total += (l == 8 && slot != 2 && slot != 3 ? 100 : 0) + (m == 8 && slot != 1 && slot != 3 ? 100 : 0)
                        + (r == 8 && slot != 1 && slot != 2 ? 100 : 0);
                continue;
            }
            total += (l == 2 && m == 2 && r != 2 && slot != 3 ? bet : 0) + (m == 2 && r == 2 && l != 2 && slot != 1 ? bet : 0)
                    + (l == 2 && r == 2 && m != 2 && slot != 2 ? bet : 0) + (l == m && m == r ? bet * PAY[l] : 0);
        }
        return total;
    }

    /** The bets lowered from the last line until they fit the balance, as the client does. */
    static int[] fit(int[] bets, int balance) {
        int[] b = bets.clone();
        int line = 3;
        while (line >= 0 && b[0] + b[1] + b[2] + b[3] > balance) {
            b[line] = b[line] == 200 ? 100 : b[line] == 100 ? 50 : 0;
            if (b[line] == 0) {
                line--;
            }
        }
        return b;
    }

    static String reply(Account a, String pw, int n, byte[] payloadKey, String url, int shownJackpot, int flag) {
        StringBuilder cells = new StringBuilder();
        for (int cell : a.cells) {
            cells.append(cell);
        }
        String payload = a.balance + "#" + a.mode + "#" + a.bets[0] + ";" + a.bets[1] + ";" + a.bets[2] + ";" + a.bets[3]
                + "#" + cells + "#" + a.hold + "#" + a.nudges + "#" + a.bonus + "#";
        return "x|0||" + encrypt(key(pw), Integer.toString(n)) + "|" + url + "|" + encrypt(payloadKey, payload) + "|"
                + shownJackpot + "|" + flag + "|";
    }

    static String error(int code, String message) {
        return "x|" + code + "|" + message + "||||" + jackpot / 100 + "|0|";
    }

    // the protocol's encryption, the same scheme as Midlet's: RC4 keyed by the text, hex on the wire
    static byte[] key(String text) {
        byte[] k = text.getBytes(StandardCharsets.UTF_8);
        k = k.length == 0 ? new byte[1] : k;
        byte[] s = new byte[256];
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + (s[i] & 255) + (k[i % k.length] & 255)) & 255;
            byte t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        return s;
    }

    static byte[] rc4(byte[] key, byte[] data) {
        byte[] s = key.clone();
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 255;
            j = (j + (s[i] & 255)) & 255;
            byte t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }

    static String encrypt(byte[] key, String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : rc4(key, text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    static String decrypt(byte[] key, String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(rc4(key, data), StandardCharsets.UTF_8);
    }
}
