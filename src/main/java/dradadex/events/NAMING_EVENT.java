/*
 * Pairs an announced name with the address of the node that announced it; both are fixed at
 * construction and returned unchanged.
 */
package dradadex.events;

import dradadex.I_LogicalAddress;

/**
 * A node has announced a name.
 */
public class NAMING_EVENT extends NOTIFICATION_EVENT {

    private String name;

    private I_LogicalAddress address;

    public NAMING_EVENT(String name, I_LogicalAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public I_LogicalAddress getAddress() {
        return address;
    }
}
