/*
 * Queues notification events and dispatches them on one background thread per instance, and lets
 * other threads block until an event of a given type arrives. eventOccurred appends to eventQueue,
 * wakes the worker and forwards the same event to each chained handler. The worker takes events in
 * arrival order and passes them to handler. For each concrete type, handler first hands the event
 * to threads blocked in the matching waitUntil method, then calls the overridable handle hook.
 * Each type has its own lock object, a one-event slot and a waiter count. stop clears running and
 * wakes the worker, which then wakes every per-type lock so blocked waiters return.
 */
package dradadex;

import dradadex.events.E2EACK_RECEIVED;
import dradadex.events.E2EPARTIALACK_RECEIVED;
import dradadex.events.INTERNAL_EVENT;
import dradadex.events.MSG_WITH_E2EACK_SENT;
import dradadex.events.NAMING_EVENT;
import dradadex.events.NEWSTREAM_ARRIVED_EVENT;
import dradadex.events.NODE_ISSTABLE;
import dradadex.events.NODE_LEAVEOVERLAY;
import dradadex.events.NODE_LOGICALADDRESSCHANGED;
import dradadex.events.NODE_NEIGHBORHOODCHANGED;
import dradadex.events.NOTIFICATION_EVENT;

import java.util.Vector;

/**
 * Subclasses react to events by overriding the public handle_ hooks, which by default do nothing;
 * callers who want one occurrence instead block in a waitUntil_ method.
 */
public class NotificationHandler {
	private boolean debug = false;

	/**
	 * FIFO of events not yet dispatched; it is also the monitor the worker waits on and that
	 * eventOccurred and stop notify.
	 */
	private Vector eventQueue = new Vector();
	/**
	 * Other handlers that get a copy of every event passed to eventOccurred;
	 * addNotificationHandler keeps entries unique by identity.
	 */
	private Vector handlerChain = new Vector();

	/**
	 * Set true before the worker thread starts and cleared by stop; every wait loop in this class,
	 * in the worker and in the waitUntil methods, uses it as an exit condition.
	 */
	private boolean running;
	//   ---- flag for termination condition for Thread.

	private class InternalThread implements Runnable {
		/**
		 * Loops until stop: takes the head event under the queue lock, then dispatches it with the
		 * lock released.
		 */
		public final void run() {
			while (running) {
				NOTIFICATION_EVENT event = null;
				synchronized (eventQueue) {
					// A while rather than an if, so a wakeup that still finds the queue empty goes
					// back to waiting; interrupts are ignored, so only a new event or stop ends
					// the wait.
					while ((eventQueue.size() == 0) && running) {
						try {
							eventQueue.wait();
						}
						catch (InterruptedException e) {
						} 
					} 
					// Once running is false the worker returns even if events are still queued;
					// those events are never dispatched.
					if (!running) {
						unblockAll();
						return;
					} 
					// The head is removed inside the lock, but it is dispatched outside it, so
					// eventOccurred callers are not held up while hooks run or unblock waits for
					// waiters.
					event = (NOTIFICATION_EVENT) eventQueue.elementAt(0);
					eventQueue.removeElementAt(0);
				} 
				// eventOccurred calls getClass on the event before queuing it, so a null event
				// fails there and cannot reach the queue; this check guards that.
				if (event == null)
					throw new DradaDexFatalRuntimeException("event should not be null at this point");
				// Every INTERNAL_EVENT goes to internalHandler, which throws; the exception leaves
				// run and ends the worker thread.
				if (event instanceof INTERNAL_EVENT) {
					internalHandler((INTERNAL_EVENT) event);
				} else handler(event);
			} 
			// Reached when the outer loop sees running false at its top instead of inside the
			// queue wait.
			unblockAll();
		} 

		/**
		 * Calls notifyAll on each of the ten per-type locks, so threads blocked in a waitUntil
		 * loop wake, see running false and return.
		 */
		private void unblockAll() {
			{
				synchronized (lock_E2EACK_RECEIVED) {
					lock_E2EACK_RECEIVED.notifyAll();
				}
			}
			{
				synchronized (lock_E2EPARTIALACK_RECEIVED) {
					lock_E2EPARTIALACK_RECEIVED.notifyAll();
				}
			}
			{
				synchronized (lock_MSG_WITH_E2EACK_SENT) {
					lock_MSG_WITH_E2EACK_SENT.notifyAll();
				}
			}
			{
				synchronized (lock_NAMING_EVENT) {
					lock_NAMING_EVENT.notifyAll();
				}
			}
			{
				synchronized (lock_NEWSTREAM_ARRIVED_EVENT) {
					lock_NEWSTREAM_ARRIVED_EVENT.notifyAll();
				}
			}
			{
				synchronized (lock_NODE_ISSTABLE) {
					lock_NODE_ISSTABLE.notifyAll();
				}
			}
			{
				synchronized (lock_NODE_LEAVEGROUP) {
					lock_NODE_LEAVEGROUP.notifyAll();
				}
			}
			{
				synchronized (lock_NODE_LEAVEOVERLAY) {
					lock_NODE_LEAVEOVERLAY.notifyAll();
				}
			}
			{
				synchronized (lock_NODE_LOGICALADDRESSCHANGED) {
					lock_NODE_LOGICALADDRESSCHANGED.notifyAll();
				}
			}
			{
				synchronized (lock_NODE_NEIGHBORHOODCHANGED) {
					lock_NODE_NEIGHBORHOODCHANGED.notifyAll();
				}
			}
		}

	} 

	/**
	 * Same as the named constructor with no suffix, so the thread is called "Notification
	 * Handler".
	 */
	public NotificationHandler() {
		this(null);
	}
	/**
	 * The worker thread starts here, so each instance owns one thread from construction onward; a
	 * name of "x" gives the thread name "Notification Handler: x".
	 */
	public NotificationHandler(String name) {
		String tname = "Notification Handler"+(name!=null?": " + name:"");
		running = true;
		new Thread(new InternalThread(), tname).start();
	}
	/**
	 * The flag is set before the notify so the woken worker is sure to see it; if the worker is
	 * busy dispatching, it stops only after that event's unblock and hook return.
	 */
	public void stop() {
		running = false; // set flag first
		synchronized (eventQueue) {
			eventQueue.notifyAll();
		}
	}

	/**
	 * A null handler is ignored, and a handler already in the chain (same object) is not added a
	 * second time.
	 */
	public final void addNotificationHandler(NotificationHandler h) {
		if (h == null) return;
		for (int i = 0; i < handlerChain.size(); i++) {
			NotificationHandler o = (NotificationHandler) handlerChain.elementAt(i);
			if (o == h) return;
		} 
		handlerChain.addElement(h);
	} 

	/**
	 * Removes the first entry identical to h; an absent or null h leaves the chain unchanged.
	 */
	public final void removeNotificationHandler(NotificationHandler h) {
		for (int i = 0; i < handlerChain.size(); i++) {
			NotificationHandler o = (NotificationHandler) handlerChain.elementAt(i);
			if (o == h) {
				handlerChain.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * The event is queued here and handled later on the worker thread. Each chained handler's
	 * eventOccurred queues the same event object on that handler's own thread, so chained handlers
	 * process it independently and in parallel. All of this happens while this instance's queue
	 * lock is held.
	 */
	public final void eventOccurred(NOTIFICATION_EVENT event) {
		synchronized (eventQueue) {
			System.err.println("eventOccurred: " + event.getClass().getName());
			eventQueue.addElement(event);
			eventQueue.notifyAll();
			// toArray takes a snapshot, so handlers added or removed during forwarding do not
			// change this round.
			Object[] chain = handlerChain.toArray();
			for (int i = 0; i < chain.length; i++) {
				((NotificationHandler) chain[i]).eventOccurred(event);
			} 
		}
	}

	/**
	 * Throws for every internal event; it is private, so subclasses cannot supply handling for
	 * such events.
	 */
	private void internalHandler(INTERNAL_EVENT event) {
		throw new DradaDexFatalRuntimeException(new IllegalArgumentException("Internal event of unknown type occurred"));
	}

	/**
	 * Picks the first matching instanceof branch. Unblock runs before the hook, so waiting threads
	 * receive the event first, and the hook runs only after every current waiter of that type has
	 * taken it. Because unblock can block, a waiter that never leaves stalls all later events.
	 */
	public void handler(NOTIFICATION_EVENT event) {
		if (event instanceof NAMING_EVENT) {
			unblock_NAMING_EVENT((NAMING_EVENT) event);
			handle_NAMING_EVENT((NAMING_EVENT) event);
		} 
		else if (event instanceof NODE_ISSTABLE) {
			unblock_NODE_ISSTABLE((NODE_ISSTABLE) event);
			handle_NODE_ISSTABLE((NODE_ISSTABLE) event);
		} 
		else if (event instanceof E2EACK_RECEIVED) {
			unblock_E2EACK_RECEIVED((E2EACK_RECEIVED) event);
			handle_E2EACK_RECEIVED((E2EACK_RECEIVED) event);
		} 
		else if (event instanceof E2EPARTIALACK_RECEIVED) {
			unblock_E2EPARTIALACK_RECEIVED((E2EPARTIALACK_RECEIVED) event);
			handle_E2EPARTIALACK_RECEIVED((E2EPARTIALACK_RECEIVED) event);
		} 
		else if (event instanceof MSG_WITH_E2EACK_SENT) {
			unblock_MSG_WITH_E2EACK_SENT((MSG_WITH_E2EACK_SENT) event);
			handle_MSG_WITH_E2EACK_SENT((MSG_WITH_E2EACK_SENT) event);
		} 
		else if (event instanceof NEWSTREAM_ARRIVED_EVENT) {
			unblock_NEWSTREAM_ARRIVED_EVENT((NEWSTREAM_ARRIVED_EVENT) event);
			handle_NEWSTREAM_ARRIVED_EVENT((NEWSTREAM_ARRIVED_EVENT) event);
		} 
		else if (event instanceof NODE_LEAVEOVERLAY) {
			// A NODE_LEAVEOVERLAY event serves both the NODE_LEAVEGROUP and the NODE_LEAVEOVERLAY
			// waiters and hooks.
			unblock_NODE_LEAVEGROUP((NODE_LEAVEOVERLAY) event);
			handle_NODE_LEAVEGROUP((NODE_LEAVEOVERLAY) event);
			// The NODE_LEAVEGROUP handoff and hook finish before the NODE_LEAVEOVERLAY waiters are
			// offered the same event object.
			unblock_NODE_LEAVEOVERLAY((NODE_LEAVEOVERLAY) event);
			handle_NODE_LEAVEOVERLAY((NODE_LEAVEOVERLAY) event);
		} 
		else if (event instanceof NODE_LOGICALADDRESSCHANGED) {
			unblock_NODE_LOGICALADDRESSCHANGED((NODE_LOGICALADDRESSCHANGED) event);
			handle_NODE_LOGICALADDRESSCHANGED((NODE_LOGICALADDRESSCHANGED) event);
		} 
		else if (event instanceof NODE_NEIGHBORHOODCHANGED) {
			unblock_NODE_NEIGHBORHOODCHANGED((NODE_NEIGHBORHOODCHANGED) event);
			handle_NODE_NEIGHBORHOODCHANGED((NODE_NEIGHBORHOODCHANGED) event);
		} 
		else if (event instanceof NOTIFICATION_EVENT) {
			// Any NOTIFICATION_EVENT subtype not listed above ends up here and makes the worker
			// thread exit with the exception.
			throw new DradaDexFatalRuntimeException(new IllegalArgumentException("Abstract event type NOTIFICATION_EVENT seen in handler - concrete subtype should be handled instead."));
		} 
		else {
			// The parameter type is NOTIFICATION_EVENT, so every non-null event matches an earlier
			// branch; only a null event reaches this one.
			throw new DradaDexFatalRuntimeException(new IllegalArgumentException("Event of unknown type occurred"));
		}
	}

	// declarations and methods for NAMING_EVENT:

	private final Object lock_NAMING_EVENT = new Object();

	/**
	 * One-event slot. Non-null means an event is being handed to the current waiters; the last
	 * waiter to leave resets it to null.
	 */
	private NAMING_EVENT event_NAMING_EVENT = null; 

	/**
	 * Number of threads inside the timed wait loop of waitUntil_NAMING_EVENT. When it is zero,
	 * unblock delivers nothing, so an event arriving with no waiter reaches only the hook.
	 */
	private int waitersFor_NAMING_EVENT = 0;

	/**
	 * Runs on the worker thread after all waiters have taken the event; a slow override delays
	 * every later event of any type.
	 */
	public void handle_NAMING_EVENT(NAMING_EVENT event) {
	}

	/**
	 * Holds the worker until the handoff ends, so events of this type reach waiters one at a time
	 * and a second event cannot overwrite the slot while the first is still being read.
	 */
	private final void unblock_NAMING_EVENT(NAMING_EVENT event) {
		synchronized (lock_NAMING_EVENT) {
			if (waitersFor_NAMING_EVENT == 0)
				return;

			// Example: two threads are waiting, so the count is 2. Both wake after this notifyAll.
			// The first leaves the count at 1 and returns the event without clearing the slot. The
			// second leaves it at 0, clears the slot and notifies, and the loop below then ends.
			event_NAMING_EVENT = event;
			lock_NAMING_EVENT.notifyAll();
			// waits; so NAMING_EVENT methods run sequentially
			while ((waitersFor_NAMING_EVENT > 0) && (event_NAMING_EVENT != null)) {
				try {
					// wait releases the lock, so waiters can re-enter, decrement the count and
					// read the slot while the worker stays parked here.
					lock_NAMING_EVENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	}

	/**
	 * A timeout of 0 means waiting without a time limit.
	 */
	public final NAMING_EVENT waitUntil_NAMING_EVENT() {
		return waitUntil_NAMING_EVENT(0L); 
	}

	/**
	 * Returns the next event of this type, or null if the timeout passes or stop is called first.
	 */
	public final NAMING_EVENT waitUntil_NAMING_EVENT(long timeout) {
		NAMING_EVENT result = null;
		synchronized (lock_NAMING_EVENT) {
			// A caller arriving while an earlier event is still being handed out waits for that
			// handoff to end, so it only receives events that come after it.
			while ((event_NAMING_EVENT != null) && running) {
				try {
					lock_NAMING_EVENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
			// The clock starts after the handoff wait, so the timeout counts only the wait for a
			// new event.
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			// After stop the caller still registers, but the loop test on running ends the wait at
			// once, and result is the slot's current value.
			if (event_NAMING_EVENT == null) {
				waitersFor_NAMING_EVENT++;
				while ((event_NAMING_EVENT == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						// Waits only for the time remaining. With a timeout of 500 and a wakeup at
						// 200 elapsed, the next wait is 300; 0 is passed through as Object.wait's
						// no-limit value. A negative timeout fails elapsed < timeout at once, so
						// the call returns without waiting.
						lock_NAMING_EVENT.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NAMING_EVENT--;
			} 
			// Every waiter woken by the same unblock reads the same event object.
			result = event_NAMING_EVENT;
			// Only the last waiter clears the slot; its notifyAll releases unblock and any callers
			// parked in the handoff loop above.
			if (waitersFor_NAMING_EVENT == 0) {
				event_NAMING_EVENT = null;
				lock_NAMING_EVENT.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NODE_ISSTABLE:

	private final Object lock_NODE_ISSTABLE = new Object();

	private NODE_ISSTABLE event_NODE_ISSTABLE = null; // the object for
													  // synchronization &
													  // communication of event
													  // info between unblock
													  // & wait

	private int waitersFor_NODE_ISSTABLE = 0;

	/**
	 * Default does nothing; it runs on the worker thread after any NODE_ISSTABLE waiters have been
	 * released.
	 */
	public void handle_NODE_ISSTABLE(NODE_ISSTABLE event) {
	}

	private final void unblock_NODE_ISSTABLE(NODE_ISSTABLE event) {
		synchronized (lock_NODE_ISSTABLE) {
			if (waitersFor_NODE_ISSTABLE == 0)
				return;

			event_NODE_ISSTABLE = event;
			lock_NODE_ISSTABLE.notifyAll();
			// waits; so NODE_ISSTABLE methods run sequentially
			while ((waitersFor_NODE_ISSTABLE > 0) && (event_NODE_ISSTABLE != null)) {
				try {
					lock_NODE_ISSTABLE.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final NODE_ISSTABLE waitUntil_NODE_ISSTABLE() {
		return waitUntil_NODE_ISSTABLE(0L); 
	} 

	public final NODE_ISSTABLE waitUntil_NODE_ISSTABLE(long timeout) {
		NODE_ISSTABLE result = null;
		synchronized (lock_NODE_ISSTABLE) {
			while ((event_NODE_ISSTABLE != null) && running) {
				try {
					lock_NODE_ISSTABLE.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			// Unlike the NAMING_EVENT version, the caller registers only while running, so after
			// stop it returns the slot's value at once without changing the count.
			if ((event_NODE_ISSTABLE == null) && running) {
				waitersFor_NODE_ISSTABLE++;
				while ((event_NODE_ISSTABLE == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NODE_ISSTABLE.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NODE_ISSTABLE--;
			} 
			result = event_NODE_ISSTABLE;
			if (waitersFor_NODE_ISSTABLE == 0) {
				event_NODE_ISSTABLE = null;
				lock_NODE_ISSTABLE.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for E2EACK_RECEIVED:

	private final Object lock_E2EACK_RECEIVED = new Object();

	private E2EACK_RECEIVED event_E2EACK_RECEIVED = null; // the object for
														  // synchronization &
														  // communication of
														  // event info between
														  // unblock & wait

	private int waitersFor_E2EACK_RECEIVED = 0;

	public void handle_E2EACK_RECEIVED(E2EACK_RECEIVED event) {
	}

	/**
	 * Same handoff as the other types, but it uses its own lock, slot and count, so a thread
	 * waiting for this type never holds up or consumes events of another type.
	 */
	private final void unblock_E2EACK_RECEIVED(E2EACK_RECEIVED event) {
		synchronized (lock_E2EACK_RECEIVED) {
			if (waitersFor_E2EACK_RECEIVED == 0)
				return;

			event_E2EACK_RECEIVED = event;
			lock_E2EACK_RECEIVED.notifyAll();
			// waits; so E2EACK_RECEIVED methods run sequentially
			while ((waitersFor_E2EACK_RECEIVED > 0)
				   && (event_E2EACK_RECEIVED != null)) {
				try {
					lock_E2EACK_RECEIVED.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final E2EACK_RECEIVED waitUntil_E2EACK_RECEIVED() {
		return waitUntil_E2EACK_RECEIVED(0L); 
	} 

	public final E2EACK_RECEIVED waitUntil_E2EACK_RECEIVED(long timeout) {
		E2EACK_RECEIVED result = null;
		synchronized (lock_E2EACK_RECEIVED) {
			while ((event_E2EACK_RECEIVED != null) && running) {
				try {
					lock_E2EACK_RECEIVED.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			// The caller registers even after stop; the loop's running test then exits immediately
			// and the method returns the slot's value, normally null.
			if (event_E2EACK_RECEIVED == null) {
				waitersFor_E2EACK_RECEIVED++;
				while ((event_E2EACK_RECEIVED == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_E2EACK_RECEIVED.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_E2EACK_RECEIVED--;
			} 
			result = event_E2EACK_RECEIVED;
			if (waitersFor_E2EACK_RECEIVED == 0) {
				event_E2EACK_RECEIVED = null;
				lock_E2EACK_RECEIVED.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for E2EPARTIALACK_RECEIVED:

	private final Object lock_E2EPARTIALACK_RECEIVED = new Object();

	private E2EPARTIALACK_RECEIVED event_E2EPARTIALACK_RECEIVED = null; 
														 // the object for
														 // synchronization &
														 // communication of
														 // event info between
														 // unblock & wait

	private int waitersFor_E2EPARTIALACK_RECEIVED = 0;

	/**
	 * Default does nothing; override to react to each E2EPARTIALACK_RECEIVED event on the worker
	 * thread.
	 */
	public void handle_E2EPARTIALACK_RECEIVED(E2EPARTIALACK_RECEIVED event) {
	}

	private final void unblock_E2EPARTIALACK_RECEIVED(E2EPARTIALACK_RECEIVED event) {
		synchronized (lock_E2EPARTIALACK_RECEIVED) {
			if (waitersFor_E2EPARTIALACK_RECEIVED == 0)
				return;

			event_E2EPARTIALACK_RECEIVED = event;
			lock_E2EPARTIALACK_RECEIVED.notifyAll();
			// waits; so E2EPARTIALACK_RECEIVED methods run sequentially
			while ((waitersFor_E2EPARTIALACK_RECEIVED > 0)
				   && (event_E2EPARTIALACK_RECEIVED != null)) {
				try {
					lock_E2EPARTIALACK_RECEIVED.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final E2EPARTIALACK_RECEIVED waitUntil_E2EPARTIALACK_RECEIVED() {
		return waitUntil_E2EPARTIALACK_RECEIVED(0L); 
	} 

	/**
	 * Blocks for at most timeout ms after any earlier handoff of this type ends; 0 waits without
	 * limit.
	 */
	public final E2EPARTIALACK_RECEIVED waitUntil_E2EPARTIALACK_RECEIVED(
			long timeout) { 
		E2EPARTIALACK_RECEIVED result = null;
		synchronized (lock_E2EPARTIALACK_RECEIVED) {
			while ((event_E2EPARTIALACK_RECEIVED != null) && running) {
				try {
					lock_E2EPARTIALACK_RECEIVED.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			if (event_E2EPARTIALACK_RECEIVED == null) {
				waitersFor_E2EPARTIALACK_RECEIVED++;
				while ((event_E2EPARTIALACK_RECEIVED == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_E2EPARTIALACK_RECEIVED.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_E2EPARTIALACK_RECEIVED--;
			} 
			result = event_E2EPARTIALACK_RECEIVED;
			if (waitersFor_E2EPARTIALACK_RECEIVED == 0) {
				event_E2EPARTIALACK_RECEIVED = null;
				lock_E2EPARTIALACK_RECEIVED.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for MSG_WITH_E2EACK_SENT:

	private final Object lock_MSG_WITH_E2EACK_SENT = new Object();

	private MSG_WITH_E2EACK_SENT event_MSG_WITH_E2EACK_SENT = null; // the object
															   // for
															   // synchronization
															   // &
															   // communication
															   // of event
															   // info between
															   // unblock & wait

	private int waitersFor_MSG_WITH_E2EACK_SENT = 0;

	/**
	 * Default does nothing; it runs only after every MSG_WITH_E2EACK_SENT waiter present at
	 * delivery has picked up the event.
	 */
	public void handle_MSG_WITH_E2EACK_SENT(MSG_WITH_E2EACK_SENT event) {
	}

	private final void unblock_MSG_WITH_E2EACK_SENT(MSG_WITH_E2EACK_SENT event) {
		synchronized (lock_MSG_WITH_E2EACK_SENT) {
			if (waitersFor_MSG_WITH_E2EACK_SENT == 0)
				return;

			event_MSG_WITH_E2EACK_SENT = event;
			lock_MSG_WITH_E2EACK_SENT.notifyAll();
			// waits; so MSG_WITH_E2EACK_SENT methods run sequentially
			while ((waitersFor_MSG_WITH_E2EACK_SENT > 0)
				   && (event_MSG_WITH_E2EACK_SENT != null)) {
				try {
					lock_MSG_WITH_E2EACK_SENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final MSG_WITH_E2EACK_SENT waitUntil_MSG_WITH_E2EACK_SENT() {
		return waitUntil_MSG_WITH_E2EACK_SENT(0L); 
	} 

	/**
	 * Returns the delivered event, or null on timeout or stop; two callers woken by one delivery
	 * get the same object.
	 */
	public final MSG_WITH_E2EACK_SENT waitUntil_MSG_WITH_E2EACK_SENT(long timeout) { 
		MSG_WITH_E2EACK_SENT result = null;
		synchronized (lock_MSG_WITH_E2EACK_SENT) {
			while ((event_MSG_WITH_E2EACK_SENT != null) && running) {
				try {
					lock_MSG_WITH_E2EACK_SENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			if (event_MSG_WITH_E2EACK_SENT == null) {
				waitersFor_MSG_WITH_E2EACK_SENT++;
				while ((event_MSG_WITH_E2EACK_SENT == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_MSG_WITH_E2EACK_SENT.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_MSG_WITH_E2EACK_SENT--;
			} 
			result = event_MSG_WITH_E2EACK_SENT;
			if (waitersFor_MSG_WITH_E2EACK_SENT == 0) {
				event_MSG_WITH_E2EACK_SENT = null;
				lock_MSG_WITH_E2EACK_SENT.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NEWSTREAM_ARRIVED_EVENT:

	private final Object lock_NEWSTREAM_ARRIVED_EVENT = new Object();

	private NEWSTREAM_ARRIVED_EVENT event_NEWSTREAM_ARRIVED_EVENT = null; 
													   // the object for
													   // synchronization &
													   // communication of
													   // event info between
													   // unblock & wait

	private int waitersFor_NEWSTREAM_ARRIVED_EVENT = 0;

	/**
	 * Default does nothing; runs on the worker thread, so blocking in an override stops dispatch
	 * of all queued events.
	 */
	public void handle_NEWSTREAM_ARRIVED_EVENT(NEWSTREAM_ARRIVED_EVENT event) {
	}

	private final void unblock_NEWSTREAM_ARRIVED_EVENT(NEWSTREAM_ARRIVED_EVENT event) {
		synchronized (lock_NEWSTREAM_ARRIVED_EVENT) {
			if (waitersFor_NEWSTREAM_ARRIVED_EVENT == 0)
				return;

			event_NEWSTREAM_ARRIVED_EVENT = event;
			lock_NEWSTREAM_ARRIVED_EVENT.notifyAll();
			// waits; so NEWSTREAM_ARRIVED_EVENT methods run sequentially
			while ((waitersFor_NEWSTREAM_ARRIVED_EVENT > 0)
				   && (event_NEWSTREAM_ARRIVED_EVENT != null)) {
				try {
					lock_NEWSTREAM_ARRIVED_EVENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final NEWSTREAM_ARRIVED_EVENT waitUntil_NEWSTREAM_ARRIVED_EVENT() {
		return waitUntil_NEWSTREAM_ARRIVED_EVENT(0L); 
	} 

	public final NEWSTREAM_ARRIVED_EVENT waitUntil_NEWSTREAM_ARRIVED_EVENT(
			long timeout) {
		NEWSTREAM_ARRIVED_EVENT result = null;
		synchronized (lock_NEWSTREAM_ARRIVED_EVENT) {
			while ((event_NEWSTREAM_ARRIVED_EVENT != null) && running) {
				try {
					lock_NEWSTREAM_ARRIVED_EVENT.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			// As in NODE_ISSTABLE, registration happens only while running, so after stop the call
			// returns without waiting.
			if ((event_NEWSTREAM_ARRIVED_EVENT == null) && running) {
				waitersFor_NEWSTREAM_ARRIVED_EVENT++;
				while ((event_NEWSTREAM_ARRIVED_EVENT == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NEWSTREAM_ARRIVED_EVENT.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NEWSTREAM_ARRIVED_EVENT--;
			} 
			result = event_NEWSTREAM_ARRIVED_EVENT;
			if (waitersFor_NEWSTREAM_ARRIVED_EVENT == 0) {
				event_NEWSTREAM_ARRIVED_EVENT = null;
				lock_NEWSTREAM_ARRIVED_EVENT.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NODE_LEAVEGROUP:

	private final Object lock_NODE_LEAVEGROUP = new Object();

	/**
	 * Typed NODE_LEAVEOVERLAY because handler fills this slot only from NODE_LEAVEOVERLAY events;
	 * NODE_LEAVEGROUP has no event class of its own here.
	 */
	private NODE_LEAVEOVERLAY event_NODE_LEAVEGROUP = null; // the object for
													  // synchronization &
													  // communication of event
													  // info between unblock
													  // & wait

	private int waitersFor_NODE_LEAVEGROUP = 0;

	/**
	 * Called before the NODE_LEAVEOVERLAY hook for the same event.
	 */
	public void handle_NODE_LEAVEGROUP(NODE_LEAVEOVERLAY event) {
	}

	private final void unblock_NODE_LEAVEGROUP(NODE_LEAVEOVERLAY event) {
		synchronized (lock_NODE_LEAVEGROUP) {
			if (waitersFor_NODE_LEAVEGROUP == 0)
				return;

			event_NODE_LEAVEGROUP = event;
			lock_NODE_LEAVEGROUP.notifyAll();
			// waits; so NODE_LEAVEGROUP methods run sequentially
			while ((waitersFor_NODE_LEAVEGROUP > 0)
				   && (event_NODE_LEAVEGROUP != null)) {
				try {
					lock_NODE_LEAVEGROUP.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	/**
	 * Receives the same event object that NODE_LEAVEOVERLAY waiters get, but one handoff earlier.
	 */
	public final NODE_LEAVEOVERLAY waitUntil_NODE_LEAVEGROUP() {
		return waitUntil_NODE_LEAVEGROUP(0L); 
	} 

	/**
	 * After stop, the running test here keeps the caller from registering, so it returns the
	 * slot's value without waiting.
	 */
	public final NODE_LEAVEOVERLAY waitUntil_NODE_LEAVEGROUP(long timeout) { 
		NODE_LEAVEOVERLAY result = null;
		synchronized (lock_NODE_LEAVEGROUP) {
			while ((event_NODE_LEAVEGROUP != null) && running) {
				try {
					lock_NODE_LEAVEGROUP.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			if ((event_NODE_LEAVEGROUP == null) && running) {
				waitersFor_NODE_LEAVEGROUP++;
				while ((event_NODE_LEAVEGROUP == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NODE_LEAVEGROUP.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NODE_LEAVEGROUP--;
			} 
			result = event_NODE_LEAVEGROUP;
			if (waitersFor_NODE_LEAVEGROUP == 0) {
				event_NODE_LEAVEGROUP = null;
				lock_NODE_LEAVEGROUP.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NODE_LEAVEOVERLAY:

	private final Object lock_NODE_LEAVEOVERLAY = new Object();

	private NODE_LEAVEOVERLAY event_NODE_LEAVEOVERLAY = null; // the object for
														// synchronization &
														// communication of
														// event info between
														// unblock & wait

	private int waitersFor_NODE_LEAVEOVERLAY = 0;

	/**
	 * Runs after handle_NODE_LEAVEGROUP for the same event, once the NODE_LEAVEOVERLAY waiters
	 * have taken it.
	 */
	public void handle_NODE_LEAVEOVERLAY(NODE_LEAVEOVERLAY event) {
	}

	/**
	 * Starts only after the NODE_LEAVEGROUP handoff has finished, because handler calls the two in
	 * sequence on the worker thread.
	 */
	private final void unblock_NODE_LEAVEOVERLAY(NODE_LEAVEOVERLAY event) {
		synchronized (lock_NODE_LEAVEOVERLAY) {
			if (waitersFor_NODE_LEAVEOVERLAY == 0)
				return;

			event_NODE_LEAVEOVERLAY = event;
			lock_NODE_LEAVEOVERLAY.notifyAll();
			// waits; so NODE_LEAVEOVERLAY methods run sequentially
			while ((waitersFor_NODE_LEAVEOVERLAY > 0)
				   && (event_NODE_LEAVEOVERLAY != null)) {
				try {
					lock_NODE_LEAVEOVERLAY.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final NODE_LEAVEOVERLAY waitUntil_NODE_LEAVEOVERLAY() {
		return waitUntil_NODE_LEAVEOVERLAY(0L); 
	} 

	/**
	 * The count and slot are independent of the NODE_LEAVEGROUP ones, so a thread can wait on
	 * either name and each receives the event.
	 */
	public final NODE_LEAVEOVERLAY waitUntil_NODE_LEAVEOVERLAY(long timeout) { 
		NODE_LEAVEOVERLAY result = null;
		synchronized (lock_NODE_LEAVEOVERLAY) {
			while ((event_NODE_LEAVEOVERLAY != null) && running) {
				try {
					lock_NODE_LEAVEOVERLAY.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			if (event_NODE_LEAVEOVERLAY == null) {
				waitersFor_NODE_LEAVEOVERLAY++;
				while ((event_NODE_LEAVEOVERLAY == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NODE_LEAVEOVERLAY.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NODE_LEAVEOVERLAY--;
			} 
			result = event_NODE_LEAVEOVERLAY;
			if (waitersFor_NODE_LEAVEOVERLAY == 0) {
				event_NODE_LEAVEOVERLAY = null;
				lock_NODE_LEAVEOVERLAY.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NODE_LOGICALADDRESSCHANGED:

	private final Object lock_NODE_LOGICALADDRESSCHANGED = new Object();

	private NODE_LOGICALADDRESSCHANGED event_NODE_LOGICALADDRESSCHANGED = null; 
														 // the object for
														 // synchronization &
														 // communication of
														 // event info between
														 // unblock & wait

	private int waitersFor_NODE_LOGICALADDRESSCHANGED = 0;

	/**
	 * Default does nothing; override to react to NODE_LOGICALADDRESSCHANGED on the worker thread.
	 */
	public void handle_NODE_LOGICALADDRESSCHANGED(NODE_LOGICALADDRESSCHANGED event) {
	}

	private final void unblock_NODE_LOGICALADDRESSCHANGED(NODE_LOGICALADDRESSCHANGED event) {
		synchronized (lock_NODE_LOGICALADDRESSCHANGED) {
			if (waitersFor_NODE_LOGICALADDRESSCHANGED == 0) {
				return;
			}

			event_NODE_LOGICALADDRESSCHANGED = event;
			lock_NODE_LOGICALADDRESSCHANGED.notifyAll();
			// waits; so NODE_LOGICALADDRESSCHANGED methods run sequentially
			while ((waitersFor_NODE_LOGICALADDRESSCHANGED > 0)
				   && (event_NODE_LOGICALADDRESSCHANGED != null)) {
				try {
					lock_NODE_LOGICALADDRESSCHANGED.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final NODE_LOGICALADDRESSCHANGED waitUntil_NODE_LOGICALADDRESSCHANGED() { 
		return waitUntil_NODE_LOGICALADDRESSCHANGED(0L); 
	} 

	/**
	 * Follows the same handoff as the other types: wait out an earlier handoff, register, wait for
	 * the slot to fill or time out, unregister, and clear the slot if last.
	 */
	public final NODE_LOGICALADDRESSCHANGED waitUntil_NODE_LOGICALADDRESSCHANGED(
			long timeout) {
		NODE_LOGICALADDRESSCHANGED result = null;
		synchronized (lock_NODE_LOGICALADDRESSCHANGED) {
			while ((event_NODE_LOGICALADDRESSCHANGED != null) && running) {
				try {
					lock_NODE_LOGICALADDRESSCHANGED.wait();
				} catch (InterruptedException e) {
				} 
				System.out.println("waiting for previous unblock to finish "+Thread.currentThread().getName());
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			System.out.println("previous unblock finished "+Thread.currentThread().getName());
			if (event_NODE_LOGICALADDRESSCHANGED == null) {
				waitersFor_NODE_LOGICALADDRESSCHANGED++;
				while ((event_NODE_LOGICALADDRESSCHANGED == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NODE_LOGICALADDRESSCHANGED.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NODE_LOGICALADDRESSCHANGED--;
				
				// Wakes unblock and the other threads each time a waiter leaves, so they re-check
				// the count and the slot.
				lock_NODE_LOGICALADDRESSCHANGED.notifyAll();
			} 
			result = event_NODE_LOGICALADDRESSCHANGED;
			if (waitersFor_NODE_LOGICALADDRESSCHANGED == 0) {
				event_NODE_LOGICALADDRESSCHANGED = null;
				lock_NODE_LOGICALADDRESSCHANGED.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

	// declarations and methods for NODE_NEIGHBORHOODCHANGED:

	private final Object lock_NODE_NEIGHBORHOODCHANGED = new Object();

	private NODE_NEIGHBORHOODCHANGED event_NODE_NEIGHBORHOODCHANGED = null; 
													  // the object for
													  // synchronization &
													  // communication of event
													  // info between unblock
													  // & wait

	private int waitersFor_NODE_NEIGHBORHOODCHANGED = 0;

	/**
	 * Default does nothing; it is called after unblock_NODE_NEIGHBORHOODCHANGED returns.
	 */
	public void handle_NODE_NEIGHBORHOODCHANGED(NODE_NEIGHBORHOODCHANGED event) {
	}

	/**
	 * Returns at once when no thread is waiting, so the event goes only to the hook.
	 */
	private final void unblock_NODE_NEIGHBORHOODCHANGED(NODE_NEIGHBORHOODCHANGED event) {
		synchronized (lock_NODE_NEIGHBORHOODCHANGED) {
			if (waitersFor_NODE_NEIGHBORHOODCHANGED == 0)
				return;

			event_NODE_NEIGHBORHOODCHANGED = event;
			lock_NODE_NEIGHBORHOODCHANGED.notifyAll();
			// waits; so NODE_NEIGHBORHOODCHANGED methods run sequentially
			while ((waitersFor_NODE_NEIGHBORHOODCHANGED > 0)
				   && (event_NODE_NEIGHBORHOODCHANGED != null)) {
				try {
					lock_NODE_NEIGHBORHOODCHANGED.wait();
				} catch (InterruptedException e) {
				} 
			} 
		} 
	} 

	public final NODE_NEIGHBORHOODCHANGED waitUntil_NODE_NEIGHBORHOODCHANGED() { 
		return waitUntil_NODE_NEIGHBORHOODCHANGED(0L); 
	} 

	/**
	 * Returns the next event, or null once timeout ms pass or stop is called; 0 waits without
	 * limit.
	 */
	public final NODE_NEIGHBORHOODCHANGED waitUntil_NODE_NEIGHBORHOODCHANGED(
			long timeout) {
		NODE_NEIGHBORHOODCHANGED result = null;
		synchronized (lock_NODE_NEIGHBORHOODCHANGED) {
			while ((event_NODE_NEIGHBORHOODCHANGED != null) && running) {
				try {
					lock_NODE_NEIGHBORHOODCHANGED.wait();
				} catch (InterruptedException e) {
				} 
			} 
			long start = System.currentTimeMillis();
			long elapsed = 0L;
			if (event_NODE_NEIGHBORHOODCHANGED == null) {
				waitersFor_NODE_NEIGHBORHOODCHANGED++;
				while ((event_NODE_NEIGHBORHOODCHANGED == null)
					   && ((timeout == 0L) || elapsed < timeout) && running) {
					try {
						lock_NODE_NEIGHBORHOODCHANGED.wait(timeout == 0L ? 0L : timeout - elapsed);
					} catch (InterruptedException e) {
					} 
					elapsed = System.currentTimeMillis() - start;
				} 
				waitersFor_NODE_NEIGHBORHOODCHANGED--;
			} 
			// On timeout the slot is still null, so the result is null unless an event arrived
			// between the last wakeup and this read.
			result = event_NODE_NEIGHBORHOODCHANGED;
			if (waitersFor_NODE_NEIGHBORHOODCHANGED == 0) {
				event_NODE_NEIGHBORHOODCHANGED = null;
				lock_NODE_NEIGHBORHOODCHANGED.notifyAll(); // releases the unblocking thread
			} 
		} 
		return result;
	} 

}
