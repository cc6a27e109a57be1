package dradadex;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One statistic with a text value. Subclasses give the value and decide
 * whether it can be set, and describe it in getReadSchema.
 */
public abstract class SimpleStats implements I_Stats {

    /**
     * The name of this statistic, given by the StatsProcessor that holds it.
     */
    protected String statisticsName;

    public String getStatsName() {
        return statisticsName;
    }

    public void setStatsName(String name) {
        statisticsName = name;
    }

    protected abstract String getStats();

    protected abstract String setStats(String value)
            throws DradaDexStatsException;

    /**
     * One element named after the statistic, holding its value.
     */
    public Element[] getStats(Document doc, XPath xp)
            throws DradaDexStatsException {
        return new Element[] { createElement(doc, getStats()) };
    }

    /**
     * Sets the value to the text of root and returns the element holding the
     * result.
     */
    public Element[] setStats(Document doc, XPath xp, Element root)
            throws DradaDexStatsException {
        return new Element[] { createElement(doc, setStats(root
                .getTextContent())) };
    }

    public Element[] getWriteSchema(Document doc, XPath xp)
            throws DradaDexStatsException {
        return getReadSchema(doc, xp);
    }

    private Element createElement(Document doc, String value) {
        Element element = doc.createElement(statisticsName);
        element.appendChild(doc.createTextNode(value));
        return element;
    }
}
