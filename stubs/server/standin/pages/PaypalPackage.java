/*
 * Stand-in for the PayPal package service's track.asp: a form POST answered with a table of two
 * heading rows and the events, oldest first.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PaypalPackage extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.ppbyb.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String number = exchange.param("barcodes");
        Shipment shipment = store.find(number, "PaypalPackage");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>No record for ").append(escape(String.valueOf(number))).append("</p>");
        } else {
            html.append("<table><tr><td colspan=\"3\">").append(escape(shipment.number)).append("</td></tr>")
                    .append("<tr><th>Date</th><th>Event</th><th>Location</th></tr>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
