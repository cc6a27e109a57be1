/*
 * Tests NotificationHandler's event delivery: eventOccurred must reach the overridden handle_
 * hooks, any thread blocked in the matching waitUntil_ method, and handlers chained with
 * addNotificationHandler. Recorder queues what its hooks receive, and Waiter runs one waitUntil_
 * call on a daemon thread, returning from its constructor only once that thread blocks, so an
 * event sent afterwards cannot arrive before the wait begins. Every handler made through
 * newRecorder is stopped in @After.
 */
package dradadex;

import static org.junit.Assert.*;

import dradadex.events.INTERNAL_EVENT;
import dradadex.events.NODE_ISSTABLE;
import dradadex.events.NODE_LEAVEOVERLAY;
import dradadex.events.NODE_LOGICALADDRESSCHANGED;
import dradadex.events.NOTIFICATION_EVENT;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

public class NotificationHandlerTest {

    /** Records what reaches its hooks. */
    static class Recorder extends NotificationHandler {
        /**
         * Read with poll and a two-second limit, so hooks running on another thread are waited for
         * rather than missed.
         */
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

        @Override
        public void handle_NODE_ISSTABLE(NODE_ISSTABLE e) {
            seen.add(e);
        }

        @Override
        public void handle_NODE_LEAVEGROUP(NODE_LEAVEOVERLAY e) {
            // A leave-overlay event is expected to reach this hook as well, recorded as "group"
            // ahead of "overlay".
            seen.add("group");
        }

        @Override
        public void handle_NODE_LEAVEOVERLAY(NODE_LEAVEOVERLAY e) {
            seen.add("overlay");
        }
    }

    private final List<NotificationHandler> handlers = new ArrayList<>();

    @After
    public void stopAll() {
        for (NotificationHandler h : handlers)
            h.stop();
    }

    private Recorder newRecorder() {
        Recorder r = new Recorder();
        handlers.add(r);
        return r;
    }

    /**
     * A value no wait can return, so ended can tell a null result from a thread that threw.
     */
    private static final Object NOT_RETURNED = new Object();

    /** Runs one wait and keeps what it returns; the constructor ends once the wait blocks. */
    static class Waiter extends Thread {
        private final Supplier<Object> call;
        volatile Object result = NOT_RETURNED;

        Waiter(Supplier<Object> call) throws InterruptedException {
            this.call = call;
            // Daemon so a waiter that never wakes does not keep the JVM alive; the loop gives it
            // two seconds to reach WAITING or TIMED_WAITING, failing the test otherwise.
            setDaemon(true);
            start();
            long end = System.currentTimeMillis() + 2000;
            while (getState() != State.WAITING && getState() != State.TIMED_WAITING) {
                assertTrue("waiter never blocked", System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
        }

        @Override
        public void run() {
            result = call.get();
        }

        /** Returns what the wait returned; fails if it is still blocked or ended by throwing. */
        Object ended() throws InterruptedException {
            // Two seconds for the wait to end; a thread still alive fails the test instead of
            // hanging it.
            join(2000);
            assertFalse("waiter still blocked", isAlive());
            assertNotSame("waiter ended by an exception", NOT_RETURNED, result);
            return result;
        }
    }

    @Test(timeout = 5000)
    public void eventReachesHookWaiterAndChainedHandler() throws Exception {
        Recorder h = newRecorder();
        Recorder chained = newRecorder();
        h.addNotificationHandler(chained);
        Waiter w = new Waiter(h::waitUntil_NODE_ISSTABLE);

        NODE_ISSTABLE ev = new NODE_ISSTABLE();
        // The one event must reach the waiter, h's own hook and the chained handler's hook.
        h.eventOccurred(ev);

        assertSame(ev, w.ended());
        assertSame(ev, h.seen.poll(2, TimeUnit.SECONDS));
        assertSame(ev, chained.seen.poll(2, TimeUnit.SECONDS));
    }

    @Test(timeout = 5000)
    public void waitWithTimeoutReturnsNullWhenNothingComes() {
        NotificationHandler h = newRecorder();
        long start = System.currentTimeMillis();
        // With nothing sent the timed wait returns null, and not before its 50 ms have passed.
        assertNull(h.waitUntil_NAMING_EVENT(50));
        assertTrue(System.currentTimeMillis() - start >= 50);
    }

    @Test(timeout = 5000)
    public void waitWithoutTimeoutOutlastsAWakeUpWithoutEvent() throws Exception {
        NotificationHandler h = newRecorder();
        Waiter w = new Waiter(h::waitUntil_NODE_LOGICALADDRESSCHANGED);
        // A timed wait for the same event on this thread ends with null after 200 ms; the untimed
        // waiter must stay blocked through that and return only the event sent later.
        assertNull(h.waitUntil_NODE_LOGICALADDRESSCHANGED(200));

        NODE_LOGICALADDRESSCHANGED ev = new NODE_LOGICALADDRESSCHANGED();
        h.eventOccurred(ev);

        assertSame(ev, w.ended());
    }

    @Test(timeout = 5000)
    public void stopReleasesWaiters() throws Exception {
        NotificationHandler h = newRecorder();
        Waiter[] ws = {
            new Waiter(h::waitUntil_NODE_ISSTABLE),
            new Waiter(h::waitUntil_NEWSTREAM_ARRIVED_EVENT),
            new Waiter(h::waitUntil_NODE_LEAVEGROUP),
            new Waiter(h::waitUntil_NAMING_EVENT),
        };
        // stop releases all four waiters, each with null.
        h.stop();
        for (Waiter w : ws)
            assertNull(w.ended());
    }

    @Test(timeout = 5000)
    public void handlerRefusesInternalAndBareEvents() {
        NotificationHandler h = newRecorder();
        // handler refuses both an INTERNAL_EVENT and a bare NOTIFICATION_EVENT with
        // DradaDexFatalRuntimeException.
        assertThrows(DradaDexFatalRuntimeException.class,
                () -> h.handler(new INTERNAL_EVENT()));
        assertThrows(DradaDexFatalRuntimeException.class,
                () -> h.handler(new NOTIFICATION_EVENT()));
    }

    @Test(timeout = 5000)
    public void leaveOverlayReachesGroupAndOverlayWaitersAndHooks() throws Exception {
        Recorder h = newRecorder();
        Waiter group = new Waiter(h::waitUntil_NODE_LEAVEGROUP);
        Waiter overlay = new Waiter(h::waitUntil_NODE_LEAVEOVERLAY);

        NODE_LEAVEOVERLAY ev = new NODE_LEAVEOVERLAY();
        // A NODE_LEAVEOVERLAY releases both the leave-group and the leave-overlay waiters and
        // calls both hooks, group first.
        h.eventOccurred(ev);

        assertSame(ev, group.ended());
        assertSame(ev, overlay.ended());
        assertEquals("group", h.seen.poll(2, TimeUnit.SECONDS));
        assertEquals("overlay", h.seen.poll(2, TimeUnit.SECONDS));
    }
}
