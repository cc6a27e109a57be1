package dradadex.events;

/**
 * An event of the library itself, not for applications.
 */
public class INTERNAL_EVENT extends NOTIFICATION_EVENT {
}
