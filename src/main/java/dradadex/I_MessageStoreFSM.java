package dradadex;

/**
 * The state machine of one message in the MessageStore.
 */
public interface I_MessageStoreFSM {

    /**
     * A message with payload; newFSM is true for the first message of its
     * unique ID.
     */
    public void receiveDataMessage(OL_Message message, boolean newFSM);

    /**
     * A message without payload, such as an acknowledgement.
     */
    public void receiveControlMessage(OL_Message message, boolean newFSM);

    public void timerExpired(int timerId);

    public void timerExpired(Object timerInfo);
}
