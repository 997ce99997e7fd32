import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a request to the game server on a thread of its own and hands the reply to the canvas.
 */
public final class ServerConnection implements Runnable {
    private int kind;
    private String query;

    private ServerConnection(int kind, String query) {
        this.kind = kind;
        this.query = query;
    }

    /**
     * Sends the query to Midlet.serverUrl: kind 1 posts it, any other kind gets it.
     */
    public static void send(int kind, String query) {
        new Thread(new ServerConnection(kind, query)).start();
    }

    public void run() {
        String reply = null;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(kind == 1 ? Midlet.serverUrl : Midlet.serverUrl + "?" + query);
            Midlet.activeConnection = connection;
            if (kind == 1) {
                byte[] body = query.getBytes("UTF-8");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bytes.write(b);
                }
                in.close();
                reply = new String(bytes.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            reply = null;
        }
        if (connection != null && Midlet.activeConnection != connection) {
            // closed by the game: nobody waits for this reply
            return;
        }
        close();
        SlotGameCanvas.setServerReply(reply);
    }

    /**
     * Closes the open connection.
     */
    public static void close() {
        HttpConnection connection = Midlet.activeConnection;
        Midlet.activeConnection = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }
}
