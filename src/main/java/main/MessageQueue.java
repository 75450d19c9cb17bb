package main;

import java.util.Vector;

public final class MessageQueue {

    /**
     * All queued requests.
     */
    private static Vector queue = new Vector();

    /**
     * Processes the oldest request and removes it once its state is 4.
     */
    public static void advance() {
        if (queue.size() > 0) {
            PassportRequest pr = (PassportRequest) queue.elementAt(0);
            pr.process();
            if (pr.getState() == 4)
                queue.removeElement(pr);
        }
    }

    /**
     * Adds a request to the <b>end</b> of the Vector.
     * @param pr request being added to the queue.
     */
    public static void enqueue(PassportRequest pr) {
        if (pr == null)
            return;

        queue.addElement(pr);
    }

    /**
     * Returns the size of the queue.
     */
    public static int size() {
        return queue.size();
    }

    /**
     * Removes the most recently added request.
     */
    public static void removeLast() {
        if (queue.size() > 0)
            queue.removeElementAt(queue.size() - 1);
    }
}
