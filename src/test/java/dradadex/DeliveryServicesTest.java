/*
 * Runs the delivery services end to end over real UDP on one host. Each test starts numbered nodes
 * from a shared test configuration, sends through one service and then waits on the delivered
 * payloads, the recorded events or a node's statistics. All nodes share one handler, the
 * registered callbacks append to shared lists, and every node is closed after each test so the
 * ports are free for the next.
 */
package dradadex;

import static org.junit.Assert.*;

import dradadex.events.E2EACK_RECEIVED;
import dradadex.events.E2EPARTIALACK_RECEIVED;
import dradadex.events.MSG_WITH_E2EACK_SENT;
import dradadex.events.NAMING_EVENT;
import dradadex.events.NEWSTREAM_ARRIVED_EVENT;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class DeliveryServicesTest {

    /**
     * Node i listens on PORT + i, so every test reuses the same ports and depends on close
     * releasing them.
     */
    private static final int PORT = 17221;

    private Vector nodes = new Vector();

    /**
     * Filled from threads other than the test's and read by the test thread, hence a synchronized
     * Vector.
     */
    private final Vector delivered = new Vector();

    private final Vector events = new Vector();

    private final I_ReceiveCallback record = m -> delivered.add(new String(m.getPayload()));

    private final NotificationHandler handler = new NotificationHandler() {
        public void handle_MSG_WITH_E2EACK_SENT(MSG_WITH_E2EACK_SENT event) {
            events.add("SENT");
        }

        public void handle_E2EPARTIALACK_RECEIVED(E2EPARTIALACK_RECEIVED event) {
            events.add("PARTIAL");
        }

        public void handle_E2EACK_RECEIVED(E2EACK_RECEIVED event) {
            events.add("ACK");
        }

        public void handle_NEWSTREAM_ARRIVED_EVENT(NEWSTREAM_ARRIVED_EVENT event) {
            events.add("NEWSTREAM");
        }

        public void handle_NAMING_EVENT(NAMING_EVENT event) {
            events.add(event.getName() + "=" + event.getAddress());
        }
    };

    @After
    public void close() {
        for (int i = 0; i < nodes.size(); i++)
            ((OL_Socket) nodes.elementAt(i)).close();
        handler.stop();
    }

    private OL_Socket start(int index, String... replacements) throws Exception {
        OL_Socket node = new OL_Socket(TestNodes.config(PORT, replacements),
                TestNodes.node(PORT + index), handler);
        nodes.add(node);
        return node;
    }

    private static OL_Message message(OL_Socket from, OL_Socket to, String payload) {
        return new OL_Message(from.getLogicalAddress(), to == null ? null : to.getLogicalAddress(),
                payload.getBytes());
    }

    private static boolean statIs(OL_Socket node, String name, String value) throws Exception {
        return TestNodes.await(() -> value.equals(TestNodes.stat(node.getMessageStore(), name)));
    }

    @Test(timeout = 20000)
    public void h2hMulticastReachesBothPeersAndSourceStopsRetransmitting() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1), node3 = start(2);
        // setFSMCallback is called statically rather than on node1's store, and the wait below
        // relies on it serving the deliveries at node2 and node3 too.
        node1.setCallback(MessageStore.FSM_H2H_ACK, record);
        OL_Message m = message(node1, null, "h2h");
        node1.sendMessage(m, MessageStore.FSM_H2H_ACK);
        assertTrue(TestNodes.await(() -> delivered.size() == 2));
        assertTrue(statIs(node2, "FSM-Data", "1") && statIs(node3, "FSM-Data", "1"));
        MessageStore store = node1.getMessageStore();
        I_MessageStoreFSM fsm = store.get(MessageStoreFSM.uniqueId(m));
        // Waits until getTimer reports -1 for timer 1 of the source FSM.
        assertTrue(TestNodes.await(() -> store.getTimer(fsm, 1) == -1));
        // The pause checks that no retransmission follows once the timer is gone.
        Thread.sleep(250);
        assertEquals("0", TestNodes.stat(store, "NumberOfRetransmissions"));
    }

    @Test(timeout = 20000)
    public void unicastToLateNodeArrivesOnceAfterRetransmissions() throws Exception {
        String[] retries = { "<MaxRetransmissions>5", "<MaxRetransmissions>30" };
        OL_Socket node1 = start(0, retries);
        node1.setCallback(MessageStore.FSM_H2H_ACK, record);
        node1.sendMessage(new OL_Message(node1.getLogicalAddress(),
                new UDP_LogicalAddress(TestNodes.node(PORT + 1)), "late".getBytes()),
                MessageStore.FSM_H2H_ACK);
        // Node 2 is not up for the first 250 ms, so the early sends find no receiver and must be
        // retransmitted.
        Thread.sleep(250);
        start(1, retries);
        assertTrue(TestNodes.await(() -> delivered.size() == 1));
        Thread.sleep(250);
        // After another pause there is still one entry: retransmissions arriving after the first
        // copy are not delivered again.
        assertEquals(Arrays.asList("late"), delivered);
        assertTrue(Integer.parseInt(TestNodes.stat(node1.getMessageStore(),
                "NumberOfRetransmissions")) > 0);
    }

    @Test(timeout = 20000)
    public void e2eAcknowledgementRaisesItsEvents() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1);
        // A third node gives the multicast two destinations, so PARTIAL follows the first
        // acknowledgement and ACK the second; the unicast has one destination and raises no
        // PARTIAL.
        start(2);
        node1.sendMessage(message(node1, node2, "unicast"), MessageStore.FSM_E2E_ACK);
        assertTrue(TestNodes.await(() -> events.size() == 2));
        assertEquals(Arrays.asList("SENT", "ACK"), events);
        events.clear();
        node1.sendMessage(message(node1, null, "multicast"), MessageStore.FSM_E2E_ACK);
        assertTrue(TestNodes.await(() -> events.size() == 3));
        assertEquals(Arrays.asList("SENT", "PARTIAL", "ACK"), events);
    }

    @Test(timeout = 20000)
    public void duplicateEliminationDeliversACopyOnce() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1);
        node1.setCallback(MessageStore.FSM_DUPLICATE_ELIMINATION, record);
        OL_Message m = message(node1, node2, "once");
        node1.sendMessage(m, MessageStore.FSM_DUPLICATE_ELIMINATION);
        assertTrue(statIs(node2, "FSM-Data", "1"));
        // transmit bypasses the store and resends the same message with its extensions, so node2
        // gets an exact copy; FSM-Data reaching 2 shows it arrived while delivered stays at one.
        node1.transmit(m);
        assertTrue(statIs(node2, "FSM-Data", "2"));
        assertEquals(Arrays.asList("once"), delivered);
    }

    @Test(timeout = 20000)
    public void incastRefusesMulticast() throws Exception {
        OL_Socket node1 = start(0);
        try {
            // With no destination the send must throw at once.
            node1.sendMessage(message(node1, null, "refused"), MessageStore.FSM_INCAST);
            fail();
        } catch (DradaDexWarningRuntimeException expected) {
        }
    }

    @Test(timeout = 20000)
    public void streamDeliversInOrderAndDropsALateOlderMessage() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1);
        node1.setCallback(MessageStore.FSM_BEST_EFFORT_ORDERING, new StreamManager(record, handler));
        MessageStore store = node1.getMessageStore();
        OL_Message[] m = new OL_Message[3];
        for (int i = 0; i < m.length; i++) {
            m[i] = message(node1, node2, "s" + i);
            // All three share stream ID 1,2,3,4, and their sequence numbers follow the order the
            // extensions were taken, which the assertion below relies on.
            m[i].addExtension(store.getStreamServiceExtension(new byte[] { 1, 2, 3, 4 }));
        }
        store.sendMessage(m[0]);
        store.sendMessage(m[2]);
        // Sent as 0, 2, 1: s1 arrives after the higher sequence of s2 and is dropped, though
        // FSM-Data counting 3 shows it reached node2.
        store.sendMessage(m[1]);
        assertTrue(statIs(node2, "FSM-Data", "3"));
        assertEquals(Arrays.asList("s0", "s2"), delivered);
        assertTrue(TestNodes.await(() -> events.contains("NEWSTREAM")));
        // Only the first message of the stream raises NEWSTREAM.
        assertEquals(1, events.size());
    }

    @Test(timeout = 20000)
    public void syncMessageReachesANodeThatWasDownAfterItsQuery() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1);
        node1.setCallback(MessageStore.FSM_SYNCHRONIZATION, record);
        node1.sendMessage(message(node1, null, "sync"), MessageStore.FSM_SYNCHRONIZATION);
        assertTrue(TestNodes.await(() -> delivered.size() == 1));
        // Node 3 starts after the message was sent and still receives it once; its store then
        // holds one entry.
        OL_Socket node3 = start(2);
        assertTrue(TestNodes.await(() -> delivered.size() == 2));
        assertTrue(statIs(node3, "HashtableCurrentSize", "1"));
        Thread.sleep(1600); // past HoldTime and the queries that follow it
        // No further delivery after the pause, and each receiver counted only one data message.
        assertEquals(2, delivered.size());
        assertEquals("1", TestNodes.stat(node2.getMessageStore(), "FSM-Data"));
        assertEquals("1", TestNodes.stat(node3.getMessageStore(), "FSM-Data"));
    }

    @Test(timeout = 20000)
    public void announcedNameShowsInTheOtherNodesStatistic() throws Exception {
        OL_Socket node1 = start(0), node2 = start(1);
        node1.sendStreamMessage(message(node1, null, "alpha"), FSM_Extension.NAMING_STREAM_ID);
        String entry = "alpha=" + node1.getLogicalAddress();
        // The Naming statistic shows the name as name=address of the announcing node, the same
        // form the handler records.
        assertTrue(statIs(node2, "Naming", entry));
        assertTrue(TestNodes.await(() -> events.contains(entry)));
    }

    @Test(timeout = 20000)
    public void fsmLeavesTheStoreAfterHoldTime() throws Exception {
        String[] hold = { "<HoldTime>10000", "<HoldTime>300" };
        OL_Socket node1 = start(0, hold), node2 = start(1, hold);
        OL_Message m = message(node1, node2, "held");
        node1.sendMessage(m, MessageStore.FSM_DUPLICATE_ELIMINATION);
        byte[] id = MessageStoreFSM.uniqueId(m);
        assertTrue(statIs(node2, "FSM-Data", "1"));
        // Present on node2 right after arrival; the wait below passes once the shortened hold time
        // has removed it from both stores.
        assertNotNull(node2.getMessageStore().get(id));
        assertTrue(TestNodes.await(() -> node1.getMessageStore().get(id) == null
                && node2.getMessageStore().get(id) == null));
    }

    @Test(timeout = 20000)
    public void closedNodesPortIsFreeAtOnce() throws Exception {
        DradaDexConfig config = TestNodes.config(PORT);
        // Ten open-close cycles, each followed by binding the same port directly, which fails if
        // close returned before the port was released.
        for (int i = 0; i < 10; i++) {
            new OL_Socket(config, TestNodes.node(PORT), handler).close();
            new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT)).close();
        }
    }
}
