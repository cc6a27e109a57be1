package dradadex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * FSMs created ahead of use, per service.
 */
public class FSMPool {

    private Hashtable pools = new Hashtable();

    public synchronized void addFSMInstance(I_MessageStoreFSM fsm, short service) {
        Vector pool = (Vector) pools.get(new Short(service));
        if (pool == null) {
            pool = new Vector();
            pools.put(new Short(service), pool);
        }
        pool.addElement(fsm);
    }

    /**
     * Takes an FSM of the service out of the pool, or returns null when none
     * is left.
     */
    public synchronized I_MessageStoreFSM getFSMInstance(short service) {
        Vector pool = (Vector) pools.get(new Short(service));
        if (pool == null || pool.isEmpty())
            return null;
        return (I_MessageStoreFSM) pool.remove(pool.size() - 1);
    }
}
