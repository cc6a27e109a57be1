package dradadex.events;

/**
 * The neighbours of the node have changed.
 */
public class NODE_NEIGHBORHOODCHANGED extends NOTIFICATION_EVENT {
}
