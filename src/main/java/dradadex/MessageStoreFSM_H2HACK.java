/*
 * At the source, sent records who still owes an acknowledgement and arms the retransmission timer.
 * Every receiver answers each data copy, first or later, with a payload-less message back to the
 * source. Each acknowledgement removes its sender from missing, and the timer stops once missing
 * empties. Until then each expiry resends to the remaining nodes, up to the limit. Subclasses
 * choose the configuration element and hook acknowledged.
 */
package dradadex;

import dradadex.util.XmlUtil;

import java.util.Vector;

/**
 * Hop-to-hop acknowledgement: every receiver acknowledges each copy of the
 * message to the source, and the source retransmits to the nodes that have
 * not acknowledged, every Timeout ms up to MaxRetransmissions times.
 */
public class MessageStoreFSM_H2HACK extends MessageStoreFSM {

    protected static final int RETRANSMISSION_TIMER = 1;

    /**
     * The destinations that have not acknowledged yet.
     */
    protected Vector missing = new Vector();

    private int retransmissions = 0;

    private long timeout;

    private int maxRetransmissions;

    public MessageStoreFSM_H2HACK(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        // The short constructor reads the LocalACK element; MessageStoreFSM_E2EACK passes
        // GlobalACK instead.
        this(socket, store, config, "LocalACK");
    }

    /**
     * Reads Timeout and MaxRetransmissions of the given configuration
     * element.
     */
    protected MessageStoreFSM_H2HACK(OL_Socket socket, MessageStore store,
            DradaDexConfig config, String element) {
        super(socket, store, config);
        String path = "/Public/NetworkService/EnhancedDelivery/" + element;
        timeout = config.getPositiveLongAttribute(XmlUtil.createXPath(path
                + "/Timeout"));
        // Read with getIntAttribute, so zero or a negative value is accepted and means no
        // retransmission, since the check below is retransmissions >= maxRetransmissions.
        maxRetransmissions = config.getIntAttribute(XmlUtil.createXPath(path
                + "/MaxRetransmissions"));
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        return new FiniteStateMachineMetaOperations(true, true, true, true);
    }

    protected void sent(OL_Message m) {
        if (m.getDestinationAddress() != null)
            missing.addElement(m.getDestinationAddress());
        else
            missing.addAll(socket.getPeers());
        store.setTimer(this, RETRANSMISSION_TIMER, timeout);
    }

    protected void delivered(OL_Message m) {
        super.delivered(m);
        acknowledge(m);
    }

    protected void copyReceived(OL_Message m) {
        acknowledge(m);
    }

    protected void controlReceived(OL_Message ack) {
        // Vector.remove returns false for a sender not in missing, so repeated or unexpected
        // acknowledgements are dropped and acknowledged runs once per node.
        if (!missing.remove(ack.getSourceAddress()))
            return;
        if (missing.isEmpty())
            store.clearTimer(this, RETRANSMISSION_TIMER);
        acknowledged(ack);
    }

    /**
     * An acknowledgement from a node that had not acknowledged before.
     */
    protected void acknowledged(OL_Message ack) {
    }

    public synchronized void timerExpired(int timerId) {
        super.timerExpired(timerId);
        // super handles HOLD_TIMER, which then returns here. With MaxRetransmissions 3, the first
        // three expiries resend and the fourth stops.
        if (timerId != RETRANSMISSION_TIMER || missing.isEmpty()
                || retransmissions >= maxRetransmissions)
            return;
        retransmissions++;
        for (int i = 0; i < missing.size(); i++) {
            socket.transmit(message, (I_LogicalAddress) missing.elementAt(i));
            store.incrementRetransmissionCount();
        }
        store.setTimer(this, RETRANSMISSION_TIMER, timeout);
    }

    private void acknowledge(OL_Message m) {
        OL_Message ack = new OL_Message(socket.getLogicalAddress(), m
                .getSourceAddress(), null);
        // The acknowledgement carries the data message's FSM extension, so it bears the same
        // unique ID.
        ack.addExtension(m.getFirstExtensionByType((byte) 1));
        socket.transmit(ack);
    }
}
