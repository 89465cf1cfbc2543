/*
 * Stand-in for TNT's web tracker: a found consignment's page has the result as the third of its
 * top-level tables, with the details rows first and then a heading table and the history table
 * (newest first) nested in it. An unknown number gets the exception image and no result table.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class TNT extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.tnt.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!exchange.path().equals("/webtracker/tracking.do")) {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        Shipment shipment = store.find(exchange.param("cons"), "TNT");
        StringBuilder html = new StringBuilder("<html><body><table><tr><td>TNT Track &amp; Trace</td></tr></table>");
        if (shipment == null) {
            html.append("<table><tr><td><img src=\"/webtracker/common/images/exception.gif\"> No result found for ")
                    .append(escape(String.valueOf(exchange.param("cons")))).append(" (").append(escape(String.valueOf(exchange.param("searchType")))).append(")</td></tr></table>");
        } else {
            html.append("<table><tr><td>Search result</td></tr></table><table>");
            detail(html, "Consignment Number", shipment.number);
            detail(html, "Reference", shipment.detail("reference"));
            detail(html, "Origin", shipment.detail("departingBranch"));
            detail(html, "Pick-up Date", shipment.detail("shipmentDate"));
            detail(html, "Destination", shipment.detail("arrivalBranch"));
            detail(html, "Delivery Date", shipment.detail("deliveryDate"));
            detail(html, "Signatory", shipment.detail("signatureName"));
            html.append("<tr><td colspan=\"2\"><table><tr><td>Consignment history</td></tr></table>")
                    .append("<table><tr><th>Date</th><th>Time</th><th>Location</th><th>Status</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                        .append(escape(event.location)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
            html.append("</table></td></tr></table><table><tr><td>Copyright TNT</td></tr></table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }

    private static void detail(StringBuilder html, String label, String value) {
        html.append("<tr><td>").append(label).append("</td><td>").append(escape(value)).append("</td></tr>");
    }
}
