package dradadex;

/**
 * Takes the messages off the store's buffer. A message of this node was
 * already processed when it was sent, so it is transmitted; any other is
 * processed by the store.
 */
public class Message_Processor implements Runnable {

    private MessageStore store;

    private volatile boolean dying = false;

    private volatile boolean dead = false;

    private volatile Thread thread;

    public Message_Processor(MessageStore store) {
        this.store = store;
    }

    public void run() {
        thread = Thread.currentThread();
        while (!dying) {
            OL_Message message;
            try {
                message = store.buffer.blockingRead();
            } catch (InterruptedException ex) {
                continue;
            }
            try {
                if (store.socket.getLogicalAddress().equals(
                        message.getSourceAddress()))
                    store.socket.transmit(message);
                else
                    store.processMessage(message);
            } catch (Exception ex) {
                System.out.println("Message_Processor: " + ex);
            }
        }
        synchronized (store.deathGuard) {
            dead = true;
            store.deathGuard.notifyAll();
        }
    }

    /**
     * Ends the loop, interrupting a blocked read.
     */
    public void die() {
        dying = true;
        Thread running = thread;
        if (running != null)
            running.interrupt();
    }

    public boolean isDead() {
        return dead;
    }
}
