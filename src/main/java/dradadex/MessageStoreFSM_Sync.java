package dradadex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Synchronized multicast: each message is delivered once, and the stores
 * keep one another up to date. Every synchronization period a node
 * multicasts a query listing the messages it holds; the source of held
 * messages the query does not list sends them to the querier.
 */
public class MessageStoreFSM_Sync extends MessageStoreFSM {

    /**
     * ms between two queries of a store.
     */
    static long synchronizationPeriod;

    /**
     * Messages sent at most in answer to one query.
     */
    static int maximumTransmissionRate;

    /**
     * Length of the unique ID of a message (see getMessageServiceExtension).
     */
    private static final int ID_LENGTH = 7;

    public MessageStoreFSM_Sync(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        super(socket, store, config);
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        return new FiniteStateMachineMetaOperations(true, false, false, false);
    }

    /**
     * Multicasts a query whose payload lists the unique IDs of the messages
     * held in the store.
     */
    static void sendQuery(Hashtable store, OL_Socket socket) {
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        Vector held = held(store);
        for (int i = 0; i < held.size(); i++)
            ids.writeBytes(uniqueId((OL_Message) held.elementAt(i)));
        OL_Message query = new OL_Message(socket.getLogicalAddress(), null, ids
                .toByteArray());
        query.addExtension(new FSM_Extension(new byte[] { 0,
                (byte) MessageStore.FSM_SYNCHRONIZATION, 10 }));
        socket.transmit(query);
    }

    /**
     * Sends the querier the held messages of this node that its query does
     * not list, at most maximumTransmissionRate of them.
     */
    static void receiveQuery(Hashtable store, OL_Socket socket,
            OL_Message query) {
        String ids = new String(query.getPayload(), StandardCharsets.ISO_8859_1);
        HashSet listed = new HashSet();
        for (int i = 0; i + ID_LENGTH <= ids.length(); i += ID_LENGTH)
            listed.add(ids.substring(i, i + ID_LENGTH));
        Vector held = held(store);
        int sent = 0;
        for (int i = 0; i < held.size() && sent < maximumTransmissionRate; i++) {
            OL_Message m = (OL_Message) held.elementAt(i);
            if (m.getSourceAddress().equals(socket.getLogicalAddress())
                    && !listed.contains(new String(uniqueId(m),
                    StandardCharsets.ISO_8859_1))) {
                socket.transmit(m, query.getSourceAddress());
                sent++;
            }
        }
    }

    /**
     * The messages of the synchronization FSMs in the store.
     */
    private static Vector held(Hashtable store) {
        Vector held = new Vector();
        synchronized (store) {
            for (Iterator i = store.entrySet().iterator(); i.hasNext();) {
                Object fsm = ((Map.Entry) i.next()).getValue();
                if (fsm instanceof MessageStoreFSM_Sync
                        && ((MessageStoreFSM_Sync) fsm).message != null)
                    held.addElement(((MessageStoreFSM_Sync) fsm).message);
            }
        }
        return held;
    }
}
