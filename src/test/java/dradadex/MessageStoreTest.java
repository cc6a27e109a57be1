/*
 * Exercises the message store of a running OL_Socket node: lifecycle errors, the byte layout of
 * the IDs its extensions hand out, how processMessage routes incoming messages to state machines,
 * synchronization queries answered across two nodes, and per-FSM timers. Nodes come from start,
 * and the @After method closes whatever node1 and node2 still hold, so a test that closes a node
 * itself nulls the field. Cross-thread results are polled with TestNodes.await, which waits up to
 * five seconds.
 */
package dradadex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MessageStoreTest {

    private OL_Socket node1;

    private OL_Socket node2;

    @After
    public void close() {
        if (node1 != null)
            node1.close();
        if (node2 != null)
            node2.close();
    }

    private static OL_Socket start(int port) throws Exception {
        return new OL_Socket(TestNodes.config(17211, "<Sync>Synchronization", "<Sync>None"),
                TestNodes.node(port), null);
    }

    /**
     * The FSM_Extension carries the given bytes as the message's ID; a null to gives a message
     * with no destination address.
     */
    private static OL_Message message(String from, String to, byte[] payload, byte[] extension) {
        OL_Message m = new OL_Message(new UDP_LogicalAddress(from), to == null ? null
                : new UDP_LogicalAddress(to), payload);
        m.addExtension(new FSM_Extension(extension));
        return m;
    }

    @Test(timeout = 10000)
    public void startAndStopTwiceThrow() throws Exception {
        // Building the socket already starts its store, so a second start throws
        // IllegalStateException, and after close so does stop; node1 is nulled so @After does not
        // close it again.
        node1 = start(17211);
        MessageStore store = node1.getMessageStore();
        try {
            store.start();
            fail();
        } catch (IllegalStateException expected) {
        }
        node1.close();
        node1 = null;
        try {
            store.stop();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test(timeout = 10000)
    public void extensionsHaveTheirLayoutAndCountOn() throws Exception {
        node1 = start(17211);
        MessageStore store = node1.getMessageStore();
        // Two IDs for one FSM ID are each 7 bytes starting 0, 5, 0x80, with a big-endian 16-bit
        // counter in bytes 5 and 6 that the second call advances by one; the & 0xffff wraps 0xffff
        // to 0.
        byte[] first = store.getMessageServiceExtension(MessageStore.FSM_INCAST).getUniqueID();
        byte[] second = store.getMessageServiceExtension(MessageStore.FSM_INCAST).getUniqueID();
        assertEquals(7, first.length);
        assertArrayEquals(new byte[] { 0, 5, (byte) 0x80 }, Arrays.copyOf(first, 3));
        int counter = ((first[5] & 0xff) << 8) | (first[6] & 0xff);
        assertEquals(counter + 1 & 0xffff, ((second[5] & 0xff) << 8) | (second[6] & 0xff));

        // A stream ID is 15 bytes: 0, 6, 0x80, the 4-byte stream ID, then eight bytes whose last
        // is a per-stream counter, 0 on the first request and 1 on the second.
        assertArrayEquals(new byte[] { 0, 6, (byte) 0x80, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0 },
                store.getStreamServiceExtension(new byte[] { 1, 2, 3, 4 }).getUniqueID());
        byte[] next = store.getStreamServiceExtension(new byte[] { 1, 2, 3, 4 }).getUniqueID();
        assertEquals(1, next[14]);
        // For the naming stream the FSM ID read back is FSM_NAMING and the counter byte is still 0
        // on the second request, unlike the ordinary stream above.
        store.getStreamServiceExtension(FSM_Extension.NAMING_STREAM_ID.clone());
        byte[] naming = store.getStreamServiceExtension(FSM_Extension.NAMING_STREAM_ID.clone())
                .getUniqueID();
        assertEquals(MessageStore.FSM_NAMING, new FSM_Extension(naming).getFSMID());
        assertEquals(0, naming[14]);
    }

    @Test(timeout = 10000)
    public void processMessageFollowsTheServiceRules() throws Exception {
        node1 = start(17211);
        MessageStore store = node1.getMessageStore();
        String other = TestNodes.node(17212), third = TestNodes.node(17213);

        // The pooled FSM is put straight back, so the store's next duplicate-elimination FSM is
        // expected to be this very instance.
        I_MessageStoreFSM pooled = store.fsmPool.getFSMInstance(MessageStore.FSM_DUPLICATE_ELIMINATION);
        store.fsmPool.addFSMInstance(pooled, MessageStore.FSM_DUPLICATE_ELIMINATION);
        byte[] id = store.getMessageServiceExtension(MessageStore.FSM_DUPLICATE_ELIMINATION)
                .getUniqueID();
        // Data, a control message (null payload) and the same data again all share one ID and one
        // FSM; the stats then count two data messages of 4 bytes each, 8 bytes in all, and one
        // control message.
        store.processMessage(message(other, null, new byte[4], id));
        assertSame(pooled, store.get(id));
        store.processMessage(message(other, null, null, id));
        store.processMessage(message(other, null, new byte[4], id));
        assertSame(pooled, store.get(id));
        assertEquals("2", TestNodes.stat(store, "FSM-Data"));
        assertEquals("8", TestNodes.stat(store, "FSM-Data-Bytes"));
        assertEquals("1", TestNodes.stat(store, "FSM-Control"));
        // These IDs share their first three bytes and differ only in the fourth, yet must get
        // different FSMs.
        byte[] high = { 0, 3, (byte) 0x80, (byte) 0x90 }, higher = { 0, 3, (byte) 0x80, (byte) 0xA0 };
        store.processMessage(message(other, null, new byte[1], high));
        store.processMessage(message(other, null, new byte[1], higher));
        assertNotSame(store.get(high), store.get(higher));

        // An FSM ID byte of 99 is refused with DradaDexFatalRuntimeException.
        try {
            store.processMessage(message(other, null, new byte[1], new byte[] { 0, 99, (byte) 0x80 }));
            fail();
        } catch (DradaDexFatalRuntimeException expected) {
        }
        // A synchronization message addressed to this node's own address raises
        // DradaDexWarningRuntimeException instead.
        try {
            store.processMessage(message(other, TestNodes.node(17211), new byte[1],
                    store.getMessageServiceExtension(MessageStore.FSM_SYNCHRONIZATION).getUniqueID()));
            fail();
        } catch (DradaDexWarningRuntimeException expected) {
        }

        // Both messages are addressed to a third node: the H2H ACK one still gets an FSM here, the
        // E2E ACK one is not stored.
        byte[] passing = store.getMessageServiceExtension(MessageStore.FSM_H2H_ACK).getUniqueID();
        store.processMessage(message(other, third, new byte[1], passing));
        assertNotNull(store.get(passing));
        byte[] ignored = store.getMessageServiceExtension(MessageStore.FSM_E2E_ACK).getUniqueID();
        store.processMessage(message(other, third, new byte[1], ignored));
        assertNull(store.get(ignored));
    }

    @Test(timeout = 10000)
    public void queryIsAnsweredWithTheMessagesItDoesNotList() throws Exception {
        node1 = start(17211);
        OL_Message held = new OL_Message(node1.getLogicalAddress(), null, new byte[3]);
        node1.sendMessage(held, MessageStore.FSM_SYNCHRONIZATION);
        // A synchronization message reaching node1 from 17213 rather than from node1 itself; node2
        // must never receive it.
        byte[] othersId = { 0, MessageStore.FSM_SYNCHRONIZATION, (byte) 0x80, 9, 9, 9, 9 };
        node1.getMessageStore().processMessage(message(TestNodes.node(17213), null, new byte[3],
                othersId));
        // not a peer of node1, so the multicast of held, sent later by another thread, misses it
        node2 = start(17214);
        byte[] query = { 0, MessageStore.FSM_SYNCHRONIZATION, 10 };
        byte[] id = MessageStoreFSM.uniqueId(held);
        // The first query lists held's ID and the second lists none; FSM-Data of 1 on node2 shows
        // held arrived once, so the first query sent nothing.
        node1.getMessageStore().processMessage(message(TestNodes.node(17214), null, id, query));
        node1.getMessageStore().processMessage(message(TestNodes.node(17214), null, new byte[0], query));
        MessageStore store2 = node2.getMessageStore();
        assertTrue(TestNodes.await(() -> store2.get(id) != null));
        // Leaves time for any second copy to arrive before the count is read.
        Thread.sleep(100);
        assertEquals("1", TestNodes.stat(store2, "FSM-Data"));
        assertNull(store2.get(othersId));
    }

    @Test(timeout = 10000)
    public void timerFiresOnceIntoItsFsmUnlessCleared() throws Exception {
        node1 = start(17211);
        MessageStore store = node1.getMessageStore();
        // fired[0] sums the int timer IDs delivered and fired[1] counts object timers.
        final int[] fired = new int[2];
        I_MessageStoreFSM fsm = new I_MessageStoreFSM() {
            public void receiveDataMessage(OL_Message message, boolean newFSM) {
            }

            public void receiveControlMessage(OL_Message message, boolean newFSM) {
            }

            public void timerExpired(int timerId) {
                fired[0] += timerId;
            }

            public void timerExpired(Object timerInfo) {
                fired[1]++;
            }
        };
        store.put(new byte[] { 1 }, fsm);
        store.setTimer(fsm, 7, 300);
        store.setTimer(fsm, "cleared", 300);
        // The clear gets an equal but distinct String, and fired[1] staying 0 shows it still
        // removes the "cleared" timer.
        store.clearTimer(fsm, new String("cleared"));
        // getTimer is positive while the timer is pending and -1 once it has fired.
        assertTrue(store.getTimer(fsm, 7) > 0);
        assertTrue(TestNodes.await(() -> fired[0] == 7));
        // Waiting past the firing shows the timer does not repeat: fired[0] stays 7 rather than
        // 14.
        Thread.sleep(150);
        assertEquals(7, fired[0]);
        assertEquals(0, fired[1]);
        assertEquals(-1, store.getTimer(fsm, 7));
    }
}
