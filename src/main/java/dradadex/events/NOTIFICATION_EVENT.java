package dradadex.events;

/**
 * An event for applications, handed to a NotificationHandler. Applications
 * see its subclasses.
 */
public class NOTIFICATION_EVENT {
}
