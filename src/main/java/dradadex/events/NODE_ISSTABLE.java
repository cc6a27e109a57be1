package dradadex.events;

/**
 * The node has become stable in the overlay.
 */
public class NODE_ISSTABLE extends NOTIFICATION_EVENT {
}
