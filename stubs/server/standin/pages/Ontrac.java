/*
 * Stand-in for OnTrac's tracking pages: trackingdetail.asp lists the events (newest first) and
 * trackingres.asp the shipment's details, each in a table nested three tables deep, as the site's
 * layout tables do.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class Ontrac extends Pages {

    /**
     * The rows of trackingres.asp after its first: label and detail field.
     */
    private static final String[][] DETAILS = {{"Delivered To", "arrivalBranch"}, {"Estimated Delivery", "estimatedDeliveryTime"},
            {"Service", "deliveryType"}, {"Delivered", "deliveryDate"}, {"Signed By", "signatureName"}, {"Ship Date", "shipmentDate"},
            {"Service Code", "serviceCode"}, {"Weight", "weight"}};

    @Override
    public String[] hosts() {
        return new String[]{"www.ontrac.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path();
        boolean events = path.equals("/trackingdetail.asp");
        if (!events && !path.equals("/trackingres.asp")) {
            exchange.send(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        Shipment shipment = store.find(exchange.param(events ? "tracking" : "tracking_number"), "Ontrac");
        if (shipment == null) {
            exchange.html("<html><body><p>The tracking number entered was not found.</p></body></html>");
            return;
        }
        StringBuilder rows = new StringBuilder();
        if (events) {
            rows.append("<tr><th>Status</th><th>Date</th><th>Location</th><th>Details</th></tr>");
            for (Shipment.Event event : shipment.events()) {
                rows.append("<tr><td>").append(escape(event.operation)).append("</td><td>").append(escape(event.date + " " + event.time))
                        .append("</td><td>").append(escape(event.location)).append("</td><td></td></tr>");
            }
        } else {
            rows.append("<tr><td>Tracking #</td><td>").append(escape(shipment.number)).append("</td></tr>");
            for (String[] detail : DETAILS) {
                rows.append("<tr><td>").append(detail[0]).append("</td><td>").append(escape(shipment.detail(detail[1]))).append("</td></tr>");
            }
        }
        exchange.html("<html><body><table><tr><td><table><tr><td><table><tr><td><table>" + rows
                + "</table></td></tr></table></td></tr></table></td></tr></table></body></html>");
    }
}
