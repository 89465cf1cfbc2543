/*
 * Stand-in for PHLPost's track and trace page: a GET answered with an "archive" table, a header
 * row and then the events oldest first (date, operation, empty remarks, location).
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PHLPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"tnt.phlpost.gov.ph"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("i"), "PHLPost");
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>No record found for this item.</p>");
        } else {
            html.append("<table class=\"archive\"><tr><td>Date</td><td>Event</td><td>Remarks</td><td>Office</td></tr>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td></td><td>").append(escape(event.location)).append("</td></tr>");
            }
            html.append("</table>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
