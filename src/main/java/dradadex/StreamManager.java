package dradadex;

import dradadex.events.NEWSTREAM_ARRIVED_EVENT;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Best-effort ordering of streams: a message is passed on only if its
 * sequence number is above the last one passed on for its stream, so a late
 * older message is dropped. The first message of a stream raises
 * NEWSTREAM_ARRIVED_EVENT.
 */
public class StreamManager implements I_ReceiveCallback {

    private I_ReceiveCallback receiver;

    private NotificationHandler handler;

    /**
     * Last sequence number passed on per stream ID.
     */
    private Hashtable lastSequence = new Hashtable();

    public StreamManager(I_ReceiveCallback receiver, NotificationHandler handler) {
        this.receiver = receiver;
        this.handler = handler;
    }

    /**
     * Reads the stream ID (bytes 3-6) and sequence number (bytes 7-14) of
     * the FSM extension.
     */
    public void receiveMessage(OL_Message message) {
        byte[] id = MessageStoreFSM.uniqueId(message);
        String stream = new String(id, 3, 4, StandardCharsets.ISO_8859_1);
        long sequence = ByteBuffer.wrap(id, 7, 8).getLong();
        synchronized (this) {
            Long last = (Long) lastSequence.get(stream);
            if (last != null && sequence <= last.longValue())
                return;
            lastSequence.put(stream, new Long(sequence));
            if (last == null && handler != null)
                handler.eventOccurred(new NEWSTREAM_ARRIVED_EVENT(Arrays
                        .copyOfRange(id, 3, 7)));
        }
        receiver.receiveMessage(message);
    }
}
