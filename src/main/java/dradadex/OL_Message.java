/*
 * Holds a message's addresses and an ordered list of typed extensions; the constructor stores a
 * non-null payload as an extension of type 2, and the payload and service getters return the first
 * extension of type 2 and of type 1. The delivery mode follows only from whether a destination is
 * set.
 */
package dradadex;

import java.io.Serializable;
import java.util.Vector;

/**
 * A message of the overlay: source, destination (null for a multicast to
 * every other node) and extensions. A message without payload is a control
 * message.
 */
public class OL_Message implements Serializable {

    public static final byte MULTICAST = 1;

    public static final byte UNICAST = 3;

    private I_LogicalAddress source;

    private I_LogicalAddress destination;

    /**
     * Kept in insertion order, and lookups return the earliest match, so adding a second extension
     * of a type already present changes nothing the getters report.
     */
    private Vector extensions = new Vector();

    public OL_Message(I_LogicalAddress source, I_LogicalAddress destination,
            byte[] payload) {
        this.source = source;
        this.destination = destination;
        if (payload != null)
            addExtension(new Extension((byte) 2, payload));
    }

    public I_LogicalAddress getSourceAddress() {
        return source;
    }

    public I_LogicalAddress getDestinationAddress() {
        return destination;
    }

    public byte getDeliveryMode() {
        return destination == null ? MULTICAST : UNICAST;
    }

    public synchronized void addExtension(Extension extension) {
        extensions.addElement(extension);
    }

    /**
     * Synchronized with addExtension, so a scan never sees the vector change in the middle of the
     * loop.
     */
    public synchronized Extension getFirstExtensionByType(byte type) {
        for (int i = 0; i < extensions.size(); i++) {
            Extension extension = (Extension) extensions.elementAt(i);
            if (extension.getExtensionType() == type)
                return extension;
        }
        return null;
    }

    /**
     * The service of the FSM extension, FSM_NO_SERVICE without one.
     */
    public short getServiceIdentifier() {
        // Any type 1 extension must be an FSM_Extension, as it is cast without a check.
        FSM_Extension fsmExtension = (FSM_Extension) getFirstExtensionByType((byte) 1);
        return fsmExtension == null ? MessageStore.FSM_NO_SERVICE
                : fsmExtension.getFSMID();
    }

    public byte[] getPayload() {
        Extension payload = getFirstExtensionByType((byte) 2);
        return payload == null ? null : payload.getData();
    }

    public String toString() {
        return "OL_Message from " + source + " to "
                + (destination == null ? "all" : destination.toString())
                + ", service " + getServiceIdentifier();
    }
}
