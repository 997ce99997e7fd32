import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: a screen under 240x320 shows a part of the layout, moved by arrow keys and taps. */
public class SmallScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(176, 220);
        Phone.server();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.leave();
        Phone.stopServer();
    }

    /** Waits for the next paints to draw the layout from this origin. */
    static void origin(final int x, final int y) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt("originX") == x && Phone.getInt("originY") == y;
            }
        }, 5000);
    }

    @Test
    public void arrowsAndEdgeTapsMoveTheView() throws Exception {
        Phone.open("olga", "pw");
        origin(-64, -100);
        // up and left show the top left; the payout table keeps its own view
        Phone.key(-1);
        Phone.key(-3);
        origin(0, 0);
        Phone.key('*');
        origin(-64, -100);
        Phone.key(-1);
        origin(-64, 0);
        Phone.key('*');
        origin(0, 0);
        // taps near the bottom and the top edge
        Phone.tap(30, 200);
        origin(0, -100);
        Phone.tap(30, 10);
        origin(0, 0);
    }
}
