/*
 * Stand-in for HKRPost's tracking form: a POST answered with a table under #ContentTitle whose
 * top-aligned rows are the events oldest first (date, operation); an unknown number gets none.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class HKRPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.hkrpost.com"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("tracking_nos"), "HKRPost");
        StringBuilder html = new StringBuilder("<html><body><div id=\"ContentTitle\"><table><tr><td>Date</td><td>Status</td></tr>");
        if (shipment == null) {
            html.append("<tr><td colspan=\"2\">No record found.</td></tr>");
        } else {
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr valign=\"top\"><td>").append(escape(event.date + " " + event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td></tr>");
            }
        }
        exchange.html(html.append("</table></div></body></html>").toString());
    }
}
