/*
 * Timer task that runs one frame. It stamps the shared current time, sends a heartbeat and drains
 * the packet queue while connected, then repaints. It also compares each tick's scheduled interval
 * with the measured wall-clock interval, and in state 4 more than five mismatched ticks in a row
 * switch the game to state 2 with a message. A pending exit is handled last.
 */
package main;

import java.util.TimerTask;

import unnamed.BaseScreen;
import unnamed.PacketDispatcher;

final class CanvasRefreshTask extends TimerTask {
    private MainCanvas canvas;

    CanvasRefreshTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        BaseScreen.currentTime = System.currentTimeMillis();
        if (PacketDispatcher.connection != null && PacketDispatcher.connection.isConnected()) {
            MainCanvas.sendHeartbeat(this.canvas);
            try {
                PacketDispatcher.dispatchQueue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.canvas.repaint();
        if (this.canvas.isShown()) {
            this.canvas.serviceRepaints();
        }
        this.canvas.scheduledTime = this.scheduledExecutionTime();
        if (MainCanvas.state2 == 4) {
            // For example, ticks scheduled 50 ms apart but measured 200 ms apart give |50 - 200| =
            // 150 > 100 and count as drift; any tick within range resets the count.
            if (Math.abs(this.canvas.scheduledTime - this.canvas.lastScheduledTime - (BaseScreen.currentTime - this.canvas.lastTickTime)) > 100L) {
                ++this.canvas.driftTicks;
            } else if (this.canvas.driftTicks > 0) {
                this.canvas.driftTicks = 0;
            }
            if (this.canvas.driftTicks > 5) {
                PacketDispatcher.getGame().setState((byte) 2);
                PacketDispatcher.getGame().showMessage("\u8bf7\u4e0d\u8981\u4f5c\u5f0a");
            }
        }
        // Saved after the check so that the next tick measures against this one.
        this.canvas.lastScheduledTime = this.canvas.scheduledTime;
        this.canvas.lastTickTime = BaseScreen.currentTime;
        if (this.canvas.exitPending) {
            this.canvas.exitGame();
        }
    }
}
