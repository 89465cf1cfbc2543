/*
 * Stand-in for India Post's item events page: a GET by item id answered with a "tabproperty"
 * table, two header rows, then the events oldest first in seven cells.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class IndianPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"ipsweb.ptcmysore.gov.in"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("itemid"), "IndianPost");
        StringBuilder html = new StringBuilder("<html><body><table class=\"tabproperty\">");
        html.append("<tr><th colspan=\"7\">Item ").append(escape(String.valueOf(exchange.param("itemid")))).append("</th></tr>");
        html.append("<tr><th>Date</th><th>City</th><th>Office</th><th>Event</th><th>Category</th><th>Next office</th><th>Information</th></tr>");
        if (shipment == null) {
            html.append("<tr><td>No events found</td></tr>");
        } else {
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date + " " + event.time)).append("</td><td>").append(escape(event.city))
                        .append("</td><td>").append(escape(event.location)).append("</td><td>").append(escape(event.operation))
                        .append("</td><td></td><td></td><td></td></tr>");
            }
        }
        exchange.html(html.append("</table></body></html>").toString());
    }
}
