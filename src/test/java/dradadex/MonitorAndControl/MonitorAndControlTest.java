/*
 * Tests the notification callback table and the operator table. Each table test registers a
 * NotificationCallbackEntryGroup of three callbacks under a message ID and feeds MonMessages whose
 * MessageID attribute picks the entry: a NotificationRequest reaches the first callback, a
 * SetTriggerReply the second, and timeoutMessage the third. The operator tests compare a real
 * statistic, read from a fresh node's message store, against string operands and check lookup and
 * registration in OperatorTable.
 */
package dradadex.MonitorAndControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dradadex.OL_Socket;
import dradadex.TestNodes;
import dradadex.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

public class MonitorAndControlTest {

    /**
     * JUnit 4 builds a new test instance for each test, so entries never carry over between tests.
     */
    private final NotificationCallbackTable table = new NotificationCallbackTable();

    @Test(timeout = 5000)
    public void notificationRequestReachesOnlyItsGroup() {
        List<MonMessage> notified = new ArrayList<>();
        List<MonMessage> other = new ArrayList<>();
        // ID 6 has no entry, so only the ID 5 request is delivered, and the other two callbacks
        // are never called.
        table.addNotificationCallback(
                new NotificationCallbackEntryGroup(notified::add, other::add, other::add), 5L);
        MonMessage request = new MonMessage("<NotificationRequest MessageID=\"5\"/>");
        table.receiveMessage(request);
        table.receiveMessage(new MonMessage("<NotificationRequest MessageID=\"6\"/>"));
        assertEquals(List.of(request), notified);
        assertTrue(other.isEmpty());
    }

    @Test(timeout = 5000)
    public void setTriggerReplyRemovesEntryOnlyOnStatError() {
        List<MonMessage> replies = new ArrayList<>();
        table.addNotificationCallback(new NotificationCallbackEntryGroup(null, replies::add, null), 7L);
        MonMessage ok = new MonMessage(
                "<SetTriggerReply MessageID=\"7\"><A ErrorCode=\"0\"/></SetTriggerReply>");
        // A reply whose stats all have ErrorCode 0 keeps the entry; the failing reply is still
        // passed to the callback before the entry is removed.
        table.receiveMessage(ok);
        assertTrue(table.getEntries().containsKey(7L));
        // An error on any stat, here the second, ends the request.
        MonMessage failed = new MonMessage("<SetTriggerReply MessageID=\"7\">"
                + "<A ErrorCode=\"0\"/><B ErrorCode=\"2\"/></SetTriggerReply>");
        table.receiveMessage(failed);
        assertFalse(table.getEntries().containsKey(7L));
        assertEquals(List.of(ok, failed), replies);
    }

    @Test(timeout = 5000)
    public void timeoutCallsCallbackAndRemovesEntry() {
        List<MonMessage> timedOut = new ArrayList<>();
        table.addNotificationCallback(new NotificationCallbackEntryGroup(null, null, timedOut::add), 9L);
        MonMessage message = new MonMessage("<NotificationRequest MessageID=\"9\"/>");
        // For entry 9 the timeout callback is called once and the entry removed.
        table.timeoutMessage(message);
        assertEquals(List.of(message), timedOut);
        assertFalse(table.getEntries().containsKey(9L));
    }

    @Test(timeout = 10000)
    public void operationsCompareStatistic() throws Exception {
        // Port 17301 with no replacements beyond the shared short timers.
        OL_Socket socket = new OL_Socket(TestNodes.config(17301), TestNodes.node(17301), null);
        try {
            // A fresh store holds no messages, so the statistic's text is "0".
            Element[] stat = socket.getMessageStore().getStats(TestNodes.newDocument(),
                    XmlUtil.createXPath("HashtableCurrentSize"));
            OperatorTable ops = new OperatorTable();
            I_Operation eq = ops.getOperation("==");
            I_Operation ne = ops.getOperation("!=");
            I_Operation le = ops.getOperation("<=");
            I_Operation ge = ops.getOperation(">=");
            I_Operation mod = ops.getOperation("mod");
            // Against "0", == and != treat a non-numeric operand as unequal rather than failing,
            // <= and >= give false for it, mod with 3 is expected true, and mod throws
            // NumberFormatException on "abc".
            assertTrue(eq.statOp(stat, "0"));
            assertFalse(eq.statOp(stat, "abc"));
            assertFalse(ne.statOp(stat, "0"));
            assertTrue(ne.statOp(stat, "abc"));
            assertTrue(le.statOp(stat, "1"));
            assertFalse(le.statOp(stat, "abc"));
            assertTrue(ge.statOp(stat, "-1"));
            assertFalse(ge.statOp(stat, "abc"));
            assertTrue(mod.statOp(stat, "3"));
            try {
                mod.statOp(stat, "abc");
                fail("mod parsed a non-numeric operand");
            } catch (NumberFormatException expected) {
            }
        } finally {
            socket.close();
        }
    }

    @Test(timeout = 5000)
    public void lookupIgnoresCaseAndDuplicateIsRefused() {
        OperatorTable ops = new OperatorTable();
        // "MOD" finds the "mod" operation; a second EqualOp is refused and the count stays at
        // five.
        assertEquals("mod", ops.getOperation("MOD").getOpString());
        assertFalse(ops.addOperation(ops.new EqualOp()));
        assertEquals(5, ops.getLength());
    }
}
