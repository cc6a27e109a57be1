package dradadex.util;

import dradadex.DradaDexFatalRuntimeException;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath and XML schema helpers shared by the configuration and the
 * statistics.
 */
public class XmlUtil {

    /**
     * Compiles a select expression. A malformed path is fatal.
     */
    public static XPath createXPath(String path) {
        try {
            return new XPath(path, null, null, XPath.SELECT);
        } catch (TransformerException ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
    }

    /**
     * Runs an XPath with the given node as its context and returns the nodes
     * it selects.
     */
    public static NodeList selectNodes(Node context, XPath xp) {
        try {
            return xp.execute(new XPathContext(), context, null).nodelist();
        } catch (TransformerException ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
    }

    /**
     * Returns one xsd:element declaring the given name and type, with
     * minOccurs and maxOccurs where they are not null.
     */
    public static Element[] createSchemaElement(Document doc, String name,
            String type, String minOccurs, String maxOccurs) {
        Element element = doc.createElement("xsd:element");
        element.setAttribute("name", name);
        element.setAttribute("type", type);
        if (minOccurs != null)
            element.setAttribute("minOccurs", minOccurs);
        if (maxOccurs != null)
            element.setAttribute("maxOccurs", maxOccurs);
        return new Element[] { element };
    }
}
