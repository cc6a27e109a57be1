package dradadex.MonitorAndControl;

import dradadex.DradaDexStatsException;

import java.util.Hashtable;

/**
 * This class keeps tracks of active notification request and set trigger
 * messages. This class supports two interfaces: I_ReceiveCallback and
 * I_TimeoutCallback which are used to receive notification request messages and
 * timeout messages.
 */
public class NotificationCallbackTable implements I_ReceiveCallback, I_TimeoutCallback {

    /**
     * Returns the Hashtable containing NotificationCallbackEntryGroup objects.
     */
    public Hashtable getEntries() {
	// Returns the live table, so the caller's changes affect later lookups.
	return entryTable;
    }

    Hashtable entryTable = new Hashtable(); // key is messageId, value is

    // NotificationCallbackEntryGroup
    // object
    /**
     * Add a notification request callback
     * @param group NotificationCallbackEntryGroup object
     * @param messageId messageID of the message
     */
    public void addNotificationCallback(NotificationCallbackEntryGroup group,
                    Long messageId) {
	// A second group registered under the same message ID replaces the first.
	entryTable.put(messageId, group);
    }

    /**
     * Remove a notification request callback
     * @param messageId messageID of the message
     */
    public void removeNotificationCallback(Long messageId) {
	// Hashtable rejects null keys, so a null ID is ignored rather than thrown on.
	if (messageId != null)
	    entryTable.remove(messageId);
    }

    /**
     * Receive any notification request message or any set trigger reply
     * messages. A NotificationRequest ReceivedCallbackEntry GROUP is called if
     * the message's messageID matches that of one of the ReceiveCallbackEntry
     * group in entryTable. A SetTriggerReply ReceivedCallbackEntry is called if
     * the message's messageID matches that of the ReceiveCallbackEntry in
     * entryTable. Also a SetTriggerReply removes the ReceiveCallbackEntry from
     * entryTable if the corresponding stats have non-zero error codes.
     */
    public synchronized void receiveMessage(MonMessage message) {
	NotificationCallbackEntryGroup group;

	// Messages of any other type are ignored.
	if (message.getType().equals("NotificationRequest")) {
	    Long messageId = new Long(message.getMessageID());
	    group = (NotificationCallbackEntryGroup) entryTable.get(messageId);
	    if (group != null)
		group.invokeNotificationCallback(message);
	}
	else if (message.getType().equals("SetTriggerReply")) {
	    long messageID = message.getMessageID();
	    group = (NotificationCallbackEntryGroup) entryTable.get(new Long(
		messageID));
	    if (group != null)
		group.invokeSetTriggerCallback(message);

	    // The group's callback has already seen the reply before any removal. Any stat flagged as
	    // an error drops the whole entry, and removing it again is a no-op. A stat whose check
	    // throws counts as no error.
	    for (int i = 0; i < message.getStatsCount(); i++) {
		try {
		    if (message.isStatError(i)) {
			// if there is statError, remove the registry
			removeNotificationCallback(new Long(message
			    .getMessageID()));
		    }
		}
		catch (DradaDexStatsException e) {
		}
	    }
	}
    }

    /**
     * Receive timeout messages. A NotificationCallbackEntryGroup is called if
     * the message's messageID matches that of one of the
     * NotificationCallbackEntryGroup objects in entryTable. After calling the
     * callback the NotificationCallbackEntry is removed from the entryTable.
     */
    public synchronized void timeoutMessage(MonMessage message) {	
	long messageID = message.getMessageID();
	NotificationCallbackEntryGroup group = (NotificationCallbackEntryGroup) entryTable.get(new Long(
	        messageID));

	if (group != null)
	    group.invokeTimeoutReqCallback(message);
	// A timeout always ends the request: the entry is dropped even when no group was registered.
	removeNotificationCallback(new Long(messageID));
    }
}
