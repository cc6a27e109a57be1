package dradadex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test configurations: dradadex.xml with the nodes on 127.0.0.1:port,
 * port + 1 and port + 2, short timers, and further text replacements.
 */
public class TestNodes {

    private static final String[] SHORT_TIMERS = { "<HoldTime>10000", "<HoldTime>1000",
            "<Timeout>500", "<Timeout>100", "<InitSync>1000", "<InitSync>200",
            "<SyncPeriod>2000", "<SyncPeriod>200" };

    /**
     * Each pair of replacements is a text of dradadex.xml and what takes
     * its place.
     */
    public static DradaDexConfig config(int port, String... replacements) throws Exception {
        String xml = new String(Files.readAllBytes(new File("dradadex.xml").toPath()),
                StandardCharsets.UTF_8);
        for (int i = 0; i < 3; i++)
            xml = xml.replace("127.0.0.1:1700" + (i + 1), node(port + i));
        for (int i = 0; i < replacements.length; i += 2)
            xml = xml.replace(replacements[i], replacements[i + 1]);
        for (int i = 0; i < SHORT_TIMERS.length; i += 2)
            xml = xml.replace(SHORT_TIMERS[i], SHORT_TIMERS[i + 1]);
        File file = File.createTempFile("dradadex", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new DradaDexConfig(file.getPath());
    }

    public static String node(int port) {
        return "127.0.0.1:" + port;
    }

    public static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * The text of one statistic of a store, null when it has none of that
     * name.
     */
    public static String stat(MessageStore store, String name) {
        try {
            Element[] stats = store.getStats(newDocument(), dradadex.util.XmlUtil.createXPath(name));
            return stats.length == 0 ? null : stats[0].getTextContent();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Waits up to 5 s for the condition.
     */
    public static boolean await(java.util.function.BooleanSupplier condition)
            throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        return condition.getAsBoolean();
    }
}
