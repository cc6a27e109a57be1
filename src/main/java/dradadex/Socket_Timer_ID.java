package dradadex;

/**
 * A timer of the socket: its type and what the socket hands back when it
 * fires. Equal by value, so a timer can be cleared with a new ID.
 */
public class Socket_Timer_ID {

    private int type;

    private Object timerInfo;

    public Socket_Timer_ID(int type, Object timerInfo) {
        this.type = type;
        this.timerInfo = timerInfo;
    }

    public Object getObject() {
        return timerInfo;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Socket_Timer_ID))
            return false;
        Socket_Timer_ID other = (Socket_Timer_ID) o;
        return type == other.type && timerInfo.equals(other.timerInfo);
    }

    public int hashCode() {
        return type ^ timerInfo.hashCode();
    }
}
