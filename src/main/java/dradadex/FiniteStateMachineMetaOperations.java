package dradadex;

/**
 * What a service allows: the delivery modes of its messages, whether a node
 * that is neither source nor destination of a unicast handles it, and
 * whether the store forwards its messages.
 */
public class FiniteStateMachineMetaOperations {

    private boolean multicast;

    private boolean unicast;

    private boolean intermediate;

    private boolean forwards;

    public FiniteStateMachineMetaOperations(boolean multicast,
            boolean unicast, boolean intermediate, boolean forwards) {
        this.multicast = multicast;
        this.unicast = unicast;
        this.intermediate = intermediate;
        this.forwards = forwards;
    }

    public boolean isValidMessage(OL_Message message) {
        if (message.getDeliveryMode() == OL_Message.MULTICAST)
            return multicast;
        return message.getDeliveryMode() == OL_Message.UNICAST && unicast;
    }

    public boolean processIntermediateUnicastMessage(OL_Message message) {
        return intermediate;
    }

    public boolean messageStoreWillForwardMessage(OL_Message message) {
        return forwards;
    }
}
