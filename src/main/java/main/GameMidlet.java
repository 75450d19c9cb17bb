/*
 * Acts as the MIDlet entry point. The first startApp builds a MainCanvas, hands it to
 * PacketDispatcher and runs initGame once, and every start shows that canvas and calls showNotify.
 * pauseApp forwards to hideNotify, and destroyApp ends through notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.PacketDispatcher;

public class GameMidlet extends MIDlet {

    private EqualsTrap equalsTrap = new EqualsTrap();
    public Display display;
    /**
     * Set on the first startApp so that a resume does not build a second canvas.
     */
    private boolean started;

    protected void destroyApp(boolean unconditional) {
        exitMIDlet();
    }

    protected void pauseApp() {
        // Pausing is forwarded to the canvas through hideNotify.
        PacketDispatcher.getGame().hideNotify();
    }

    /**
     * MIDP calls startApp again after every pause: only the first call builds and registers the
     * MainCanvas and starts its timer; a resume shows the same canvas again.
     */
    protected void startApp() {
        display = Display.getDisplay(this);
        if (!started) {
            started = true;
            // The canvas is handed over before initGame, and every later call reaches it through
            // getGame().
            PacketDispatcher.setService(new MainCanvas(this), (byte) 0);

            PacketDispatcher.getGame().initGame();
        }
        try {
            // If setCurrent throws, the trace is printed and showNotify still runs.
            display.setCurrent(PacketDispatcher.getGame());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PacketDispatcher.getGame().showNotify();
    }

    public void exitMIDlet() {
        // destroyApp also comes here, so both paths end in notifyDestroyed.
        notifyDestroyed();
    }

    public static String getUid() {
        return "uuuuuu";
    }

    public static String getSid() {
        return "ssssss";
    }

    public static void qbBuyGoods(Displayable displayable, String name, short index, int price) {
    }

    public static void smsBuyGood(Displayable displayable, int channel_id, int game_id, int code, int action_type) {
    }

    public static void shenZhouFuBuyGoods(Displayable displayable, String productId,
                                          short priceId) {
    }

    public static void smsBuyGoods(Displayable displayable, String syscode,
                                   short price) {
    }

    public static String getProxyServer() {
        return null;
    }
}
