package dradadex;

import dradadex.util.XmlUtil;

/**
 * The state machine of one message: it keeps the message for HoldTime ms,
 * then removes itself from the store. At the source the message is sent;
 * elsewhere it is delivered once to the service's callback, and later copies
 * are not delivered again.
 */
public abstract class MessageStoreFSM implements I_MessageStoreFSM {

    /**
     * Timer that removes the FSM from the store.
     */
    protected static final int HOLD_TIMER = 0;

    protected OL_Socket socket;

    protected MessageStore store;

    /**
     * The data message of this FSM, null until it arrives.
     */
    protected OL_Message message;

    private long holdTime;

    public MessageStoreFSM(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        this.socket = socket;
        this.store = store;
        holdTime = config.getPositiveLongAttribute(XmlUtil
                .createXPath("/Public/NetworkService/EnhancedDelivery/HoldTime"));
    }

    public synchronized void receiveDataMessage(OL_Message m, boolean newFSM) {
        if (!newFSM) {
            copyReceived(m);
            return;
        }
        message = m;
        store.setTimer(this, HOLD_TIMER, holdTime);
        if (isSource(m))
            sent(m);
        else
            delivered(m);
    }

    public synchronized void receiveControlMessage(OL_Message m, boolean newFSM) {
        if (message == null)
            store.remove(uniqueId(m));
        else
            controlReceived(m);
    }

    public synchronized void timerExpired(int timerId) {
        if (timerId == HOLD_TIMER)
            store.remove(uniqueId(message));
    }

    public void timerExpired(Object timerInfo) {
    }

    /**
     * The message was sent by this node.
     */
    protected void sent(OL_Message m) {
    }

    /**
     * Hands the message to the callback registered for its service.
     */
    protected void delivered(OL_Message m) {
        I_ReceiveCallback callback = (I_ReceiveCallback) MessageStore.fsmCallbacks
                .get(new Short(m.getServiceIdentifier()));
        if (callback != null)
            callback.receiveMessage(m);
    }

    /**
     * Another copy of the message arrived.
     */
    protected void copyReceived(OL_Message m) {
    }

    /**
     * A control message arrived for the message.
     */
    protected void controlReceived(OL_Message m) {
    }

    protected boolean isSource(OL_Message m) {
        return socket.getLogicalAddress().equals(m.getSourceAddress());
    }

    protected static byte[] uniqueId(OL_Message m) {
        return ((FSM_Extension) m.getFirstExtensionByType((byte) 1))
                .getUniqueID();
    }
}
