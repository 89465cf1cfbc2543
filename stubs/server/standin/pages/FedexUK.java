/*
 * Stand-in for FedEx UK's QuickTrack page (www.fedexuk.net/accounts/QuickTrack.aspx): the
 * consignment's labels and the tracking table, newest first, after a header row; a date is
 * written only where it changes and a missing time shows "N/A". An unknown consignment gets the
 * not-found label.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class FedexUK extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.fedexuk.net"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("consignment"), "FedexUK");
        StringBuilder html = new StringBuilder("<html><body><form id=\"aspnetForm\">");
        if (shipment == null) {
            exchange.html(html.append("<span id=\"ctl00_cphPage_connotfound\">Consignment not found, please check the number</span></form></body></html>").toString());
            return;
        }
        label(html, "lblConsignment", shipment.number);
        label(html, "lblCollectionDate", shipment.detail("shipmentDate"));
        label(html, "lblService", shipment.detail("deliveryType"));
        label(html, "lblNoItems", shipment.detail("items"));
        label(html, "lblStatus", shipment.status);
        label(html, "lblSignatoryName", shipment.detail("signatureName"));
        html.append("<table id=\"ctl00_cphPage_TrackingDetailsTable\"><tr><th>Date</th><th>Time</th><th>Description</th><th>Location</th></tr>");
        String lastDate = null;
        for (Shipment.Event event : shipment.events()) {
            html.append("<tr><td>").append(event.date.equals(lastDate) ? "" : escape(event.date)).append("</td><td>")
                    .append(event.time.isEmpty() ? "N/A" : escape(event.time)).append("</td><td>").append(escape(event.operation))
                    .append("</td><td>").append(escape(event.location)).append("</td></tr>");
            lastDate = event.date;
        }
        exchange.html(html.append("</table></form></body></html>").toString());
    }

    private static void label(StringBuilder html, String id, String text) {
        html.append("<span id=\"ctl00_cphPage_").append(id).append("\">").append(escape(text)).append("</span>");
    }
}
