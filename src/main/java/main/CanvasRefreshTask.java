package main;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import unnamed.BaseScreen;
import unnamed.PacketDispatcher;

final class CanvasRefreshTask extends TimerTask {
    private MainCanvas canvas;

    CanvasRefreshTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * While state2 is 4, each tick compares the timer's interval with the wall-clock interval
     * since the previous tick.
     */
    public final void run() {
        BaseScreen.currentTime = System.currentTimeMillis();
        if (PacketDispatcher.connection != null && PacketDispatcher.connection.isConnected()) {
            MainCanvas.countMessage(this.canvas);
            try {
                PacketDispatcher.dispatchQueue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((Canvas) this.canvas).repaint();
        if (((Displayable) this.canvas).isShown()) {
            ((Canvas) this.canvas).serviceRepaints();
        }
        this.canvas.elapsedTime = this.scheduledExecutionTime();
        if (MainCanvas.state2 == 4) {
            // Only more than 5 consecutive ticks off by over 100 ms send command 2 and the notice.
            // A tick within 100 ms resets the count.
            if (Math.abs(this.canvas.elapsedTime - this.canvas.lastUpdate - (BaseScreen.currentTime - this.canvas.deadline)) > 100L) {
                ++this.canvas.stage;
            } else if (this.canvas.stage > 0) {
                this.canvas.stage = 0;
            }
            if (this.canvas.stage > 5) {
                PacketDispatcher.getGame().setState((byte) 2);
                PacketDispatcher.getGame().showMessage("\u8bf7\u4e0d\u8981\u4f5c\u5f0a");
            }
        }
        // This must follow the check, which compares against the previous tick.
        this.canvas.lastUpdate = this.canvas.elapsedTime;
        this.canvas.deadline = BaseScreen.currentTime;
        if (this.canvas.dragging) {
            this.canvas.exitGame();
        }
    }
}
