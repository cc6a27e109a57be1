package dradadex;

import dradadex.util.XmlUtil;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration of a node, read from an XML file and queried by XPath.
 */
public class DradaDexConfig {

    private Document document;

    public DradaDexConfig(String fileName) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.File(fileName));
        } catch (Exception ex) {
            throw new DradaDexFatalRuntimeException(ex);
        }
    }

    /**
     * Returns the own text of the first element the path selects, trimmed.
     * Text inside its child elements is not part of it.
     */
    public String getTextAttribute(XPath xp) {
        NodeList nodes = XmlUtil.selectNodes(document, xp);
        if (nodes.getLength() == 0)
            throw new DradaDexFatalRuntimeException(
                    "Missing configuration value " + xp.getPatternString());
        StringBuffer text = new StringBuffer();
        for (Node child = nodes.item(0).getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(child.getNodeValue());
        }
        return text.toString().trim();
    }

    public int getIntAttribute(XPath xp) {
        return (int) getNumber(xp, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public int getPositiveIntAttribute(XPath xp) {
        return (int) getNumber(xp, 1, Integer.MAX_VALUE);
    }

    public long getPositiveLongAttribute(XPath xp) {
        return getNumber(xp, 1, Long.MAX_VALUE);
    }

    /**
     * Parses the text at the path; a value that is not a number or lies
     * outside min..max is fatal.
     */
    private long getNumber(XPath xp, long min, long max) {
        String text = getTextAttribute(xp);
        try {
            long value = Long.parseLong(text);
            if (value >= min && value <= max)
                return value;
        } catch (NumberFormatException ex) {
        }
        throw new DradaDexFatalRuntimeException("Configuration value "
                + xp.getPatternString() + " is out of range or not a number: "
                + text);
    }

    /**
     * "yes" in any case is true, anything else false.
     */
    public boolean booleanFromYesNoString(String value) {
        return "yes".equalsIgnoreCase(value);
    }
}
