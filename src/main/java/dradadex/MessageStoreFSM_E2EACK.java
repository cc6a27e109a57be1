package dradadex;

import dradadex.events.E2EACK_RECEIVED;
import dradadex.events.E2EPARTIALACK_RECEIVED;
import dradadex.events.MSG_WITH_E2EACK_SENT;
import dradadex.events.NOTIFICATION_EVENT;

/**
 * End-to-end acknowledgement: acknowledged as hop-to-hop with the GlobalACK
 * settings, and the application is told when the message is sent, when a
 * destination acknowledges and when all have.
 */
public class MessageStoreFSM_E2EACK extends MessageStoreFSM_H2HACK {

    public MessageStoreFSM_E2EACK(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        super(socket, store, config, "GlobalACK");
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        return new FiniteStateMachineMetaOperations(true, true, false, false);
    }

    protected void sent(OL_Message m) {
        super.sent(m);
        notify(new MSG_WITH_E2EACK_SENT(m));
    }

    protected void acknowledged(OL_Message ack) {
        if (missing.isEmpty())
            notify(new E2EACK_RECEIVED(message));
        else
            notify(new E2EPARTIALACK_RECEIVED(message, ack.getSourceAddress()));
    }

    private void notify(NOTIFICATION_EVENT event) {
        if (store.notificationHandler != null)
            store.notificationHandler.eventOccurred(event);
    }
}
