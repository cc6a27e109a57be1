/*
 * Both sockets share one configuration and one notification handler, which prints the three
 * end-to-end events node 1 raises as its first message is sent and acknowledged. The two sends are
 * kept in order by waiting on the handler. Node 2's statistics are read only after a short pause,
 * so they can include both messages.
 */
import dradadex.DradaDexConfig;
import dradadex.I_ReceiveCallback;
import dradadex.MessageStore;
import dradadex.NotificationHandler;
import dradadex.OL_Message;
import dradadex.OL_Socket;
import dradadex.events.E2EACK_RECEIVED;
import dradadex.events.E2EPARTIALACK_RECEIVED;
import dradadex.events.MSG_WITH_E2EACK_SENT;
import dradadex.util.XmlUtil;

import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Two nodes on this machine: node 1 sends node 2 a message with end-to-end
 * acknowledgement and multicasts one with duplicate elimination; node 2
 * prints what it receives, then its statistics. Optional argument: the
 * configuration file (default dradadex.xml).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // An empty argument array falls back to dradadex.xml in the working directory.
        DradaDexConfig config = new DradaDexConfig(args.length > 0 ? args[0] : "dradadex.xml");

        NotificationHandler handler = new NotificationHandler("Example") {
            public void handle_MSG_WITH_E2EACK_SENT(MSG_WITH_E2EACK_SENT event) {
                System.out.println("event: E2E message sent");
            }

            public void handle_E2EPARTIALACK_RECEIVED(E2EPARTIALACK_RECEIVED event) {
                System.out.println("event: E2E partial acknowledgement from " + event.getAcknowledger());
            }

            public void handle_E2EACK_RECEIVED(E2EACK_RECEIVED event) {
                System.out.println("event: E2E acknowledgement received");
            }
        };

        OL_Socket node1 = new OL_Socket(config, "127.0.0.1:17001", handler);
        OL_Socket node2 = new OL_Socket(config, "127.0.0.1:17002", handler);

        I_ReceiveCallback print = new I_ReceiveCallback() {
            public void receiveMessage(OL_Message message) {
                System.out.println("node 2 received: " + new String(message.getPayload()));
            }
        };
        // One print callback serves both services, so node 2 prints each message once; node 1
        // prints nothing because delivery happens only at nodes other than the source.
        node2.setCallback(MessageStore.FSM_E2E_ACK, print);
        node2.setCallback(MessageStore.FSM_DUPLICATE_ELIMINATION, print);

        node1.sendMessage(new OL_Message(node1.getLogicalAddress(), node2.getLogicalAddress(),
                "hello node 2".getBytes()), MessageStore.FSM_E2E_ACK);
        // Holds the second send back until every destination has acknowledged the first message,
        // with 5000 as the limit of the wait.
        handler.waitUntil_E2EACK_RECEIVED(5000);
        // A null destination addresses no single node, which makes this the multicast; duplicate
        // elimination allows that mode.
        node1.sendMessage(new OL_Message(node1.getLogicalAddress(), null, "hello everyone".getBytes()),
                MessageStore.FSM_DUPLICATE_ELIMINATION);
        // Gives node 2 half a second to deliver the multicast before its statistics are read.
        Thread.sleep(500);

        // The fresh document only owns the returned elements, and the XPath "*" asks for every
        // statistic.
        Element[] stats = node2.getMessageStore().getStats(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(),
                XmlUtil.createXPath("*"));
        System.out.println("node 2 statistics:");
        for (int i = 0; i < stats.length; i++)
            System.out.println("  " + stats[i].getNodeName() + " = " + stats[i].getTextContent());

        node1.close();
        node2.close();
        handler.stop();
    }
}
