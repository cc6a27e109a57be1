package dradadex.events;

import dradadex.I_LogicalAddress;
import dradadex.OL_Message;

/**
 * One destination has acknowledged a message sent with end-to-end
 * acknowledgement while others have not yet.
 */
public class E2EPARTIALACK_RECEIVED extends NOTIFICATION_EVENT {

    private OL_Message message;

    private I_LogicalAddress acknowledger;

    public E2EPARTIALACK_RECEIVED(OL_Message message,
            I_LogicalAddress acknowledger) {
        this.message = message;
        this.acknowledger = acknowledger;
    }

    public OL_Message getMessage() {
        return message;
    }

    public I_LogicalAddress getAcknowledger() {
        return acknowledger;
    }
}
