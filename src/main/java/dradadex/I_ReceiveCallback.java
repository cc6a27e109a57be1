package dradadex;

/**
 * Receives the messages a service delivers to the application.
 */
public interface I_ReceiveCallback {

    public void receiveMessage(OL_Message message);
}
