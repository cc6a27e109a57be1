package dradadex;

import dradadex.util.XmlUtil;

import java.util.Vector;

/**
 * The socket of one node of the overlay. Every node listed in the
 * configuration is a peer, reached directly over UDP; a multicast is sent to
 * each peer. Messages sent with a service go through the node's MessageStore.
 */
public class OL_Socket {

    public SocketAdapter socketAdapter;

    private I_LogicalAddress address;

    private Vector peers = new Vector();

    private MessageStore messageStore;

    /**
     * Creates and starts the node at address (host:port) with the overlay
     * of the configuration.
     */
    public OL_Socket(DradaDexConfig config, String address,
            NotificationHandler handler) {
        this.address = new UDP_LogicalAddress(address);
        String[] nodes = config.getTextAttribute(
                XmlUtil.createXPath("/Public/Overlay/Nodes")).split("\\s+");
        for (int i = 0; i < nodes.length; i++)
            if (!nodes[i].equals(address))
                peers.addElement(new UDP_LogicalAddress(nodes[i]));
        messageStore = new MessageStore(this, config);
        socketAdapter = new SocketAdapter(this);
        messageStore.setNotificationHandler(handler);
        messageStore.start();
    }

    public I_LogicalAddress getLogicalAddress() {
        return address;
    }

    public MessageStore getMessageStore() {
        return messageStore;
    }

    /**
     * Registers the application's callback for a service.
     */
    public void setCallback(short service, I_ReceiveCallback callback) {
        MessageStore.setFSMCallback(service, callback);
    }

    public void sendMessage(OL_Message message, short service) {
        message.addExtension(messageStore.getMessageServiceExtension(service));
        messageStore.sendMessage(message);
    }

    /**
     * Sends the next message of a stream (ordering, or the naming stream).
     */
    public void sendStreamMessage(OL_Message message, byte[] streamID) {
        message.addExtension(messageStore.getStreamServiceExtension(streamID));
        messageStore.sendMessage(message);
    }

    public void close() {
        messageStore.stop();
        socketAdapter.close();
    }

    /**
     * Sends a unicast to its destination, a multicast to every peer.
     */
    void transmit(OL_Message message) {
        if (message.getDestinationAddress() != null) {
            transmit(message, message.getDestinationAddress());
            return;
        }
        for (int i = 0; i < peers.size(); i++)
            transmit(message, (I_LogicalAddress) peers.elementAt(i));
    }

    void transmit(OL_Message message, I_LogicalAddress to) {
        socketAdapter.send(message, to);
    }

    Vector getPeers() {
        return peers;
    }

    void receive(OL_Message message) {
        messageStore.receiveMessage(message);
    }

    void timerExpired(Socket_Timer_ID id) {
        messageStore.timerExpired(id.getObject());
    }
}
