/*
 * Runs a background loop that writes the SocketClient's queued packets and then waits up to 100
 * ms, until stop clears the volatile thread field. Any failure closes the client, and close stops
 * this loop.
 */
package unnamed;

final class WriterThread implements Runnable {

    private volatile Thread thread;
    private SocketClient client;

    public WriterThread(SocketClient client) {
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
                SocketClient.writePending(client);
                synchronized (this) {
                    wait(100L);
                }
            } catch (Exception e) {
                client.close();
            }
        }
    }
}
