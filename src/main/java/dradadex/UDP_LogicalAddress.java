/*
 * Identifies a node by its host:port text, which alone decides equality, hashing and printing.
 */
package dradadex;

/**
 * A node addressed by the host:port of its UDP socket.
 */
public class UDP_LogicalAddress implements I_LogicalAddress {

    private String hostPort;

    public UDP_LogicalAddress(String hostPort) {
        this.hostPort = hostPort;
    }

    public boolean equals(Object o) {
        // The text is compared as is, so a host name and its IP give different addresses.
        return (o instanceof UDP_LogicalAddress)
                && hostPort.equals(((UDP_LogicalAddress) o).hostPort);
    }

    public int hashCode() {
        return hostPort.hashCode();
    }

    public String toString() {
        return hostPort;
    }
}
