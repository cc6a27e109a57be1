package dradadex;

import dradadex.events.NAMING_EVENT;
import dradadex.util.XmlUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The naming service: one FSM for all messages of the naming stream. Each
 * message's payload is a name of its source; the FSM records it, raises a
 * NAMING_EVENT and shows the names as the read-only statistic "Naming",
 * name=host:port pairs separated by spaces.
 */
public class MessageStoreFSM_Naming extends SimpleStats implements
        I_MessageStoreFSM {

    private MessageStore store;

    /**
     * Maps each name to the address of the node that announced it.
     */
    private Hashtable names = new Hashtable();

    public MessageStoreFSM_Naming(OL_Socket socket, MessageStore store,
            DradaDexConfig config) {
        this.store = store;
    }

    public static FiniteStateMachineMetaOperations registerMetaOperations() {
        return new FiniteStateMachineMetaOperations(true, false, false, false);
    }

    public synchronized void receiveDataMessage(OL_Message message,
            boolean newFSM) {
        String name = new String(message.getPayload());
        names.put(name, message.getSourceAddress());
        if (store.notificationHandler != null)
            store.notificationHandler.eventOccurred(new NAMING_EVENT(name,
                    message.getSourceAddress()));
    }

    public void receiveControlMessage(OL_Message message, boolean newFSM) {
    }

    public void timerExpired(int timerId) {
    }

    public void timerExpired(Object timerInfo) {
    }

    protected synchronized String getStats() {
        StringBuffer text = new StringBuffer();
        for (Enumeration e = names.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (text.length() > 0)
                text.append(' ');
            text.append(name + "=" + names.get(name));
        }
        return text.toString();
    }

    protected String setStats(String value) throws DradaDexStatsException {
        throw new DradaDexStatsException(statisticsName, 2);
    }

    public Element[] getReadSchema(Document doc, XPath xp)
            throws DradaDexStatsException {
        return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:string",
                null, null);
    }
}
