package dradadex.events;

/**
 * The logical address of the node has changed.
 */
public class NODE_LOGICALADDRESSCHANGED extends NOTIFICATION_EVENT {
}
