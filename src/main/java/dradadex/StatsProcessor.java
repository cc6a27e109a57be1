/*
 * Answers statistic queries for one owner. On each call it builds a detached element named after
 * the owner that holds the current value elements of every added statistic, runs the XPath against
 * it and maps each selected node back to its statistic by element name. Reads return the selected
 * nodes; writes and schema queries call the matching statistics, and schema answers carry the
 * occurrences given when each was added. The readable and writable flags gate only the schema
 * queries.
 */
package dradadex;

import dradadex.util.XmlUtil;

import java.util.Vector;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the statistics of an owner from the statistics added to it. An
 * XPath is evaluated relative to an element named after the owner that holds
 * one element per statistic, so "*" selects all of them and "." the owner.
 */
public class StatsProcessor {

    private I_Stats owner;

    private boolean readable;

    private boolean writable;

    private Vector children = new Vector();

    /**
     * Parallel to children: entry i holds child i's minOccurs and maxOccurs as decimal text, ready
     * to set as attributes.
     */
    private Vector occurs = new Vector();

    public StatsProcessor(I_Stats owner, boolean readable, boolean writable) {
        this.owner = owner;
        this.readable = readable;
        this.writable = writable;
    }

    /**
     * Names the statistic and adds it after those already added.
     */
    public void addStatsElement(String name, I_Stats stats, int minOccurs,
            int maxOccurs) {
        stats.setStatsName(name);
        children.addElement(stats);
        occurs.addElement(new String[] { "" + minOccurs, "" + maxOccurs });
    }

    public Element[] getStatsResult(Document doc, XPath xp)
            throws DradaDexStatsException {
        NodeList nodes = select(doc, xp);
        // The nodes returned are the built elements themselves, still children of the detached
        // owner element.
        Element[] result = new Element[nodes.getLength()];
        for (int i = 0; i < result.length; i++)
            result[i] = (Element) nodes.item(i);
        return result;
    }

    /**
     * Calls setStats of each statistic the path selects.
     */
    public Element[] setStatsResult(Document doc, XPath xp, Element root)
            throws DradaDexStatsException {
        NodeList nodes = select(doc, xp);
        Vector result = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            // A node is matched to a statistic by element name; one matching no name, such as the
            // owner, is skipped, and with two statistics of one name the first added wins.
            int index = indexOf(nodes.item(i).getNodeName());
            // Every selected statistic gets the same root, so a path of "*" sets each one to
            // root's text.
            if (index >= 0)
                add(result, ((I_Stats) children.elementAt(index)).setStats(doc,
                        xp, root));
        }
        return toArray(result);
    }

    public Element[] getReadSchemaResult(Document doc, XPath xp)
            throws DradaDexStatsException {
        // An owner that is not readable answers with an empty array rather than an error.
        return readable ? schema(doc, xp, false) : new Element[0];
    }

    public Element[] getWriteSchemaResult(Document doc, XPath xp)
            throws DradaDexStatsException {
        return writable ? schema(doc, xp, true) : new Element[0];
    }

    /**
     * The schema of each selected statistic with its occurrences; for the
     * owner itself, an element holding a sequence of all statistics.
     */
    private Element[] schema(Document doc, XPath xp, boolean write)
            throws DradaDexStatsException {
        NodeList nodes = select(doc, xp);
        Vector result = new Vector();
        for (int i = 0; i < nodes.getLength(); i++) {
            int index = indexOf(nodes.item(i).getNodeName());
            if (index >= 0) {
                add(result, childSchema(doc, xp, index, write));
            } else if (nodes.item(i).getParentNode() == null) {
                Element sequence = doc.createElement("xsd:sequence");
                for (int j = 0; j < children.size(); j++) {
                    Element[] elements = childSchema(doc, xp, j, write);
                    for (int k = 0; k < elements.length; k++)
                        sequence.appendChild(elements[k]);
                }
                Element type = doc.createElement("xsd:complexType");
                type.appendChild(sequence);
                Element element = doc.createElement("xsd:element");
                element.setAttribute("name", owner.getStatsName());
                element.appendChild(type);
                result.addElement(element);
            }
        }
        return toArray(result);
    }

    private Element[] childSchema(Document doc, XPath xp, int index,
            boolean write) throws DradaDexStatsException {
        I_Stats child = (I_Stats) children.elementAt(index);
        Element[] elements = write ? child.getWriteSchema(doc, xp) : child
                .getReadSchema(doc, xp);
        String[] occur = (String[]) occurs.elementAt(index);
        for (int i = 0; i < elements.length; i++) {
            // These overwrite any occurrence attributes the statistic set itself.
            elements[i].setAttribute("minOccurs", occur[0]);
            elements[i].setAttribute("maxOccurs", occur[1]);
        }
        return elements;
    }

    /**
     * Builds the owner's element with every statistic's element and runs the
     * path relative to it.
     */
    private NodeList select(Document doc, XPath xp)
            throws DradaDexStatsException {
        // Rebuilt on every call so each query sees current values, at the cost of one getStats per
        // statistic even when the path selects only one.
        Element root = doc.createElement(owner.getStatsName());
        for (int i = 0; i < children.size(); i++) {
            Element[] elements = ((I_Stats) children.elementAt(i)).getStats(doc,
                    xp);
            for (int j = 0; j < elements.length; j++)
                root.appendChild(elements[j]);
        }
        // The owner element is the context node, so a relative path like "*" selects the statistic
        // elements.
        return XmlUtil.selectNodes(root, xp);
    }

    private int indexOf(String name) {
        for (int i = 0; i < children.size(); i++)
            if (((I_Stats) children.elementAt(i)).getStatsName().equals(name))
                return i;
        return -1;
    }

    private static void add(Vector result, Element[] elements) {
        for (int i = 0; i < elements.length; i++)
            result.addElement(elements[i]);
    }

    private static Element[] toArray(Vector result) {
        Element[] array = new Element[result.size()];
        result.copyInto(array);
        return array;
    }
}
