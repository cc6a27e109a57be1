/*
 * Callback for monitoring messages, separate from the dradadex message callback.
 */
package dradadex.MonitorAndControl;

/**
 * Receives monitoring messages.
 */
public interface I_ReceiveCallback {

    public void receiveMessage(MonMessage message);
}
