/*
 * Stand-in for CollectPlus' tracking page: a GET of /track/{number} answered with the current
 * status and a list of the events oldest first; an unknown number gets neither.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class CollectPlus extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.collectplus.co.uk"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path();
        Shipment shipment = path.startsWith("/track/") ? store.find(path.substring(7), "CollectPlus") : null;
        StringBuilder html = new StringBuilder("<html><body>");
        if (shipment == null) {
            html.append("<p>Sorry, we could not find that parcel.</p>");
        } else {
            html.append("<div class=\"current_tracking_status\">").append(escape(shipment.status)).append("</div><ul id=\"tracking_events\">");
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<li>").append(escape(event.date + " " + event.time + " " + event.operation + " " + event.location)).append("</li>");
            }
            html.append("</ul>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
