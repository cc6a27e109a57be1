/*
 * Carries a socket's messages over UDP and runs its timers. send serializes one message into one
 * datagram to the host:port taken from the address, and a daemon thread deserializes each datagram
 * it receives and hands it to the socket. Timers are tasks on one shared timer thread, kept in a
 * table by ID, that call the socket back. close stops both and waits for the receiving thread.
 */
package dradadex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The UDP underlay of a socket: one datagram per message, a receiving
 * thread, and the socket's timers.
 */
public class SocketAdapter {

    private OL_Socket socket;

    private DatagramSocket udp;

    private Timer timer = new Timer("Socket Timer Thread", true);

    /**
     * Maps each ID to its current task; only the task found here may fire, which makes a clear or
     * a replacement stick even if cancel comes too late.
     */
    private Hashtable timers = new Hashtable();

    private volatile boolean closed = false;

    private Thread receiver;

    public SocketAdapter(OL_Socket socket) {
        this.socket = socket;
        try {
            udp = new DatagramSocket(toSocketAddress(socket.getLogicalAddress()));
        } catch (IOException ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
        receiver = new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "Socket Receive Thread " + socket.getLogicalAddress());
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        // Reused for every datagram, since each one is fully deserialized before the next receive;
        // only packet.getLength() bytes are read.
        byte[] data = new byte[65535];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                udp.receive(packet);
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(data, 0, packet.getLength()));
                socket.receive((OL_Message) in.readObject());
            } catch (Exception ex) {
                // Once close has shut the socket, receive throws; the flag keeps that expected
                // exception quiet, while a bad datagram is printed and skipped.
                if (!closed)
                    System.out.println("SocketAdapter: " + ex);
            }
        }
    }

    public void send(OL_Message message, I_LogicalAddress to) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(message);
            out.close();
            udp.send(new DatagramPacket(bytes.toByteArray(), bytes.size(),
                    toSocketAddress(to)));
        } catch (IOException ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
    }

    /**
     * A timer: fires once at its deadline unless cleared or replaced.
     */
    private class Task extends TimerTask {

        private Socket_Timer_ID id;

        private long deadline;

        Task(Socket_Timer_ID id, long delay) {
            this.id = id;
            this.deadline = System.currentTimeMillis() + delay;
        }

        public void run() {
            // remove(key, value) succeeds only while this task is still the entry, so a task
            // cleared or replaced after it was scheduled does nothing.
            if (!timers.remove(id, this))
                return;
            try {
                // Caught so a failing callback does not end the timer thread, which would stop
                // every later timer.
                socket.timerExpired(id);
            } catch (Exception ex) {
                System.out.println("SocketAdapter timer: " + ex);
            }
        }
    }

    /**
     * Sets a timer to fire after delay ms, replacing an equal one.
     */
    public void setTimer(Socket_Timer_ID id, long delay) {
        Task task = new Task(id, delay);
        clearTimer(id);
        timers.put(id, task);
        timer.schedule(task, delay);
    }

    public void clearTimer(Socket_Timer_ID id) {
        Task task = (Task) timers.remove(id);
        if (task != null)
            task.cancel();
    }

    /**
     * The ms left on a timer, -1 when none is set.
     */
    public long getTimer(Socket_Timer_ID id) {
        Task task = (Task) timers.get(id);
        if (task == null)
            return -1;
        // Clamped at 0: a task whose deadline has passed but that has not yet run reports 0, not a
        // negative number.
        return Math.max(0, task.deadline - System.currentTimeMillis());
    }

    public void close() {
        closed = true;
        timer.cancel();
        udp.close();
        // the port is free once the receiving thread has left receive()
        if (Thread.currentThread() != receiver)
            try {
                receiver.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
    }

    private static InetSocketAddress toSocketAddress(I_LogicalAddress address) {
        String hostPort = address.toString();
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer
                .parseInt(hostPort.substring(colon + 1)));
    }
}
