/*
 * Stand-in for USPS Tracking's full page (tools.usps.com/go/TrackConfirmAction.action): the
 * product and its features, and the events table #tc-hits, newest first. An unknown label gets
 * the "Status Not Available" notice and no table.
 */
package standin.pages;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class USPS extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"tools.usps.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("tLabels"), "USPS");
        StringBuilder html = new StringBuilder("<html><body><div id=\"tracking-results\">");
        if (shipment == null) {
            html.append("<div class=\"error\"><h3>Status Not Available</h3><p>The Postal Service could not locate the tracking information for your request.</p></div>");
        } else {
            html.append("<div class=\"product\"><ul><li>").append(escape(shipment.detail("product"))).append("</li></ul></div>");
            html.append("<div class=\"features\"><ul><li>").append(escape(shipment.detail("features"))).append("</li></ul></div>");
            html.append("<table id=\"tc-hits\"><thead><tr><th>Date &amp; Time</th><th>Status of Item</th><th>Location</th></tr></thead><tbody>");
            for (Shipment.Event event : shipment.events()) {
                html.append("<tr><td>").append(escape(event.date + ", " + event.time)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</tbody></table>");
        }
        exchange.html(html.append("</div></body></html>").toString());
    }
}
