package dradadex;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A source of statistics that can be read, written and described by an XML
 * schema. The XPath selects the statistics asked for.
 */
public interface I_Stats {

    public String getStatsName();

    public void setStatsName(String name);

    public Element[] getStats(Document doc, XPath xp)
            throws DradaDexStatsException;

    public Element[] setStats(Document doc, XPath xp, Element root)
            throws DradaDexStatsException;

    public Element[] getReadSchema(Document doc, XPath xp)
            throws DradaDexStatsException;

    public Element[] getWriteSchema(Document doc, XPath xp)
            throws DradaDexStatsException;
}
