package dradadex.events;

/**
 * The node has left the overlay.
 */
public class NODE_LEAVEOVERLAY extends NOTIFICATION_EVENT {
}
