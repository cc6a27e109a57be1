package dradadex;

import java.util.Vector;

/**
 * A bounded first-in first-out buffer of messages.
 */
public class MessageBuffer {

    private Vector messages = new Vector();

    private int size;

    public MessageBuffer(DradaDexConfig config, int size, String name) {
        this.size = size;
    }

    /**
     * Waits while the buffer is full.
     */
    public synchronized void blockingWrite(OL_Message message)
            throws InterruptedException {
        while (messages.size() >= size)
            wait();
        messages.addElement(message);
        notifyAll();
    }

    /**
     * Waits while the buffer is empty.
     */
    public synchronized OL_Message blockingRead() throws InterruptedException {
        while (messages.isEmpty())
            wait();
        notifyAll();
        return (OL_Message) messages.remove(0);
    }
}
