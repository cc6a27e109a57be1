/*
 * Adds nothing to MessageStoreFSM; single delivery comes from the base class, which passes later
 * copies to an empty copyReceived.
 */
package dradadex;

/**
 * Duplicate elimination: each message is delivered once.
 */
public class MessageStoreFSM_DuplicateElimination extends MessageStoreFSM {

    public MessageStoreFSM_DuplicateElimination(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        super(socket, store, config);
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        // Both delivery modes are valid; nothing is handled at intermediate nodes or forwarded.
        return new FiniteStateMachineMetaOperations(true, true, false, false);
    }
}
