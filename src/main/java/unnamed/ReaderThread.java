/*
 * Runs a background loop that reads one packet per pass from its SocketClient until stop clears
 * the volatile thread field. A read failure closes the client, and close stops this loop.
 */
package unnamed;

final class ReaderThread implements Runnable {

    private volatile Thread thread;
    private SocketClient client;

    public ReaderThread(SocketClient client) {
        this.client = client;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        thread = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            try {
                SocketClient.readPacket(client);
                Thread.yield();
            } catch (Exception e) {
                client.close();
                e.printStackTrace();
            }
        }
    }
}
