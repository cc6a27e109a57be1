package dradadex.MonitorAndControl;

/**
 * The callbacks of one monitoring request: for its notifications, for the
 * reply to its set-trigger and for its timeout. Any may be null.
 */
public class NotificationCallbackEntryGroup {

    private I_ReceiveCallback notification;

    private I_ReceiveCallback setTrigger;

    private I_TimeoutCallback timeout;

    public NotificationCallbackEntryGroup(I_ReceiveCallback notification,
            I_ReceiveCallback setTrigger, I_TimeoutCallback timeout) {
        this.notification = notification;
        this.setTrigger = setTrigger;
        this.timeout = timeout;
    }

    public void invokeNotificationCallback(MonMessage message) {
        if (notification != null)
            notification.receiveMessage(message);
    }

    public void invokeSetTriggerCallback(MonMessage message) {
        if (setTrigger != null)
            setTrigger.receiveMessage(message);
    }

    public void invokeTimeoutReqCallback(MonMessage message) {
        if (timeout != null)
            timeout.timeoutMessage(message);
    }
}
