package dradadex.MonitorAndControl;

/**
 * Told when a monitoring request has timed out.
 */
public interface I_TimeoutCallback {

    public void timeoutMessage(MonMessage message);
}
