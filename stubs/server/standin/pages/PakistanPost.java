/*
 * Stand-in for Pakistan Post's tracking form: a POST answered with a "content" table whose
 * "label" rows are two headers and then the events oldest first (date, location, operation).
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class PakistanPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"ep.gov.pk"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("textfield"), "PakistanPost");
        StringBuilder html = new StringBuilder("<html><body><table class=\"content\">");
        if (shipment == null) {
            html.append("<tr><td>Article not found.</td></tr>");
        } else {
            html.append("<tr class=\"label\"><td colspan=\"3\">Article ").append(escape(shipment.number)).append("</td></tr>")
                    .append("<tr class=\"label\"><td>Date</td><td>Office</td><td>Status</td></tr>");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr class=\"label\"><td>").append(escape(event.date + " " + event.time)).append("</td><td>")
                        .append(escape(event.location)).append("</td><td>").append(escape(event.operation)).append("</td></tr>");
            }
        }
        exchange.html(html.append("</table></body></html>").toString());
    }
}
