package dradadex;

/**
 * A timer of an FSM, named by a number or by an object. Equal when the FSM
 * is the same instance and the number and object are equal.
 */
public class Timer_ID {

    private I_MessageStoreFSM fsm;

    private int id;

    private Object info;

    public Timer_ID(I_MessageStoreFSM fsm, int id) {
        this.fsm = fsm;
        this.id = id;
    }

    public Timer_ID(I_MessageStoreFSM fsm, Object info) {
        this.fsm = fsm;
        this.info = info;
    }

    public I_MessageStoreFSM getFSM() {
        return fsm;
    }

    public int getID() {
        return id;
    }

    /**
     * The object of the timer, null for a numbered one.
     */
    public Object getObject() {
        return info;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Timer_ID))
            return false;
        Timer_ID other = (Timer_ID) o;
        return fsm == other.fsm && id == other.id
                && (info == null ? other.info == null : info.equals(other.info));
    }

    public int hashCode() {
        return System.identityHashCode(fsm) ^ id
                ^ (info == null ? 0 : info.hashCode());
    }
}
