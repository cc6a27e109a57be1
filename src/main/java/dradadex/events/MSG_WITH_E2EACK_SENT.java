package dradadex.events;

import dradadex.OL_Message;

/**
 * A message with end-to-end acknowledgement has been sent.
 */
public class MSG_WITH_E2EACK_SENT extends NOTIFICATION_EVENT {

    private OL_Message message;

    public MSG_WITH_E2EACK_SENT(OL_Message message) {
        this.message = message;
    }

    public OL_Message getMessage() {
        return message;
    }
}
