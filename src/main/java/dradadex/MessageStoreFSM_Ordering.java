package dradadex;

/**
 * Best-effort ordering: each stream message is delivered once, to the
 * StreamManager registered for the service, which passes on only messages
 * newer than the last of their stream.
 */
public class MessageStoreFSM_Ordering extends MessageStoreFSM {

    public MessageStoreFSM_Ordering(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        super(socket, store, config);
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        return new FiniteStateMachineMetaOperations(true, true, false, false);
    }
}
