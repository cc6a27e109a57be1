/*
 * Adds nothing to MessageStoreFSM; it only limits which messages the service accepts.
 */
package dradadex;

/**
 * Incast: unicast messages only, each delivered once.
 */
public class MessageStoreFSM_Incast extends MessageStoreFSM {

    public MessageStoreFSM_Incast(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        super(socket, store, config);
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        // Multicast is rejected; there is no intermediate handling and no forwarding.
        return new FiniteStateMachineMetaOperations(false, true, false, false);
    }
}
