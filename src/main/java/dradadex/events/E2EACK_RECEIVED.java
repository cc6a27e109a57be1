package dradadex.events;

import dradadex.OL_Message;

/**
 * Every destination has acknowledged a message sent with end-to-end
 * acknowledgement.
 */
public class E2EACK_RECEIVED extends NOTIFICATION_EVENT {

    private OL_Message message;

    public E2EACK_RECEIVED(OL_Message message) {
        this.message = message;
    }

    public OL_Message getMessage() {
        return message;
    }
}
