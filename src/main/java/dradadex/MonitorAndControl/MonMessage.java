package dradadex.MonitorAndControl;

import dradadex.DradaDexFatalRuntimeException;
import dradadex.DradaDexStatsException;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A monitoring message read from XML: the root element's name is its type,
 * its MessageID attribute its ID, and its child elements are the stats.
 */
public class MonMessage {

    private Element root;

    private Vector stats = new Vector();

    public MonMessage(String xml) {
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
        } catch (Exception ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
        for (Node child = root.getFirstChild(); child != null; child = child
                .getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE)
                stats.addElement(child);
    }

    public String getType() {
        return root.getNodeName();
    }

    public long getMessageID() {
        return Long.parseLong(root.getAttribute("MessageID"));
    }

    public int getStatsCount() {
        return stats.size();
    }

    /**
     * True when stat index carries a non-zero ErrorCode attribute.
     */
    public boolean isStatError(int index) throws DradaDexStatsException {
        if (index < 0 || index >= stats.size())
            throw new DradaDexStatsException("" + index, 1);
        String code = ((Element) stats.elementAt(index))
                .getAttribute("ErrorCode").trim();
        return code.length() > 0 && !code.equals("0");
    }
}
