/*
 * Checks configuration reading and the statistics a MessageStore publishes. The config test reads
 * a text and positive-long values by XPath from a file built by TestNodes; the store test sends
 * one message on a node, then checks the stats it exposes, their refusal to be set, and the read
 * and write schemas that describe them.
 */
package dradadex;

import static org.junit.Assert.*;

import dradadex.util.XmlUtil;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatisticsTest {

    private OL_Socket node;

    @After
    public void close() {
        if (node != null)
            node.close();
    }

    @Test
    public void configReadsOwnTextAndRefusesMissingOrNonPositiveValues() throws Exception {
        // This pair runs before the short-timer pass, which would otherwise turn <InitSync>1000
        // into 200, so InitSync ends up 0.
        DradaDexConfig config = TestNodes.config(17201, "<InitSync>1000", "<InitSync>0");
        assertEquals("Synchronization", config.getTextAttribute(
                XmlUtil.createXPath("/Public/NetworkService/EnhancedDelivery/Sync")));
        // InitSync is refused as non-positive and Missing as absent, each with
        // DradaDexFatalRuntimeException.
        String[] refused = { "/Public/NetworkService/EnhancedDelivery/Sync/Synchronization/InitSync",
                "/Public/NetworkService/EnhancedDelivery/Missing" };
        for (int i = 0; i < refused.length; i++) {
            try {
                config.getPositiveLongAttribute(XmlUtil.createXPath(refused[i]));
                fail(refused[i]);
            } catch (DradaDexFatalRuntimeException expected) {
            }
        }
    }

    @Test(timeout = 10000)
    public void messageStoreStatisticsShowWhatTheStoreHolds() throws Exception {
        node = new OL_Socket(TestNodes.config(17201, "<Sync>Synchronization", "<Sync>None"),
                TestNodes.node(17201), null);
        // One 5-byte message from the node itself, so the stats read one stored message, one data
        // message of 5 bytes and zeros elsewhere.
        node.sendMessage(new OL_Message(node.getLogicalAddress(), null, new byte[5]),
                MessageStore.FSM_DUPLICATE_ELIMINATION);
        Document doc = TestNodes.newDocument();
        MessageStore store = node.getMessageStore();

        // "*" returns all six stats in this fixed order, while naming one returns just that one.
        Element[] all = store.getStats(doc, XmlUtil.createXPath("*"));
        String[] names = { "HashtableCurrentSize", "SendQueryTime", "FSM-Data", "FSM-Data-Bytes",
                "FSM-Control", "NumberOfRetransmissions" };
        String[] values = { "1", "0", "1", "5", "0", "0" };
        assertEquals(6, all.length);
        for (int i = 0; i < all.length; i++) {
            assertEquals(names[i], all[i].getNodeName());
            assertEquals(names[i], values[i], all[i].getTextContent());
        }
        assertEquals(1, store.getStats(doc, XmlUtil.createXPath("FSM-Data-Bytes")).length);

        try {
            // Stats cannot be set: DradaDexStatsException names the stat, and its message ends in
            // 2.
            store.setStats(doc, XmlUtil.createXPath("FSM-Data"), doc.createElement("FSM-Data"));
            fail();
        } catch (DradaDexStatsException expected) {
            assertTrue(expected.getMessage().contains("FSM-Data"));
            assertTrue(expected.getMessage().endsWith("2"));
        }

        // Each read-schema element gives a stat's name and XSD type; "." gives the MessageStore
        // element holding all six, and the write schema is empty.
        Element[] schema = store.getReadSchema(doc, XmlUtil.createXPath("*"));
        String[] types = { "xsd:Integer", "xsd:Long", "xsd:Integer", "xsd:Long", "xsd:Long",
                "xsd:Integer" };
        assertEquals(6, schema.length);
        for (int i = 0; i < schema.length; i++) {
            assertEquals(names[i], schema[i].getAttribute("name"));
            assertEquals(types[i], schema[i].getAttribute("type"));
        }
        Element owner = store.getReadSchema(doc, XmlUtil.createXPath("."))[0];
        assertEquals("MessageStore", owner.getAttribute("name"));
        assertEquals(6, owner.getElementsByTagName("xsd:element").getLength());
        assertEquals(0, store.getWriteSchema(doc, XmlUtil.createXPath("*")).length);
    }
}
