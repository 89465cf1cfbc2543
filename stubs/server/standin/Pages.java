/*
 * Part of the courier stand-in: the pages of one courier (or storage host), answering from the
 * shipment store in that courier's own shape.
 */
package standin;

public abstract class Pages {

    protected Store store;

    /**
     * The hosts these pages answer, "host" or "host:port" for a port besides 80 and 443.
     */
    public abstract String[] hosts();

    public abstract void handle(Exchange exchange) throws Exception;

    /**
     * Text made safe for HTML and XML.
     */
    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
