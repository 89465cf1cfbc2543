/*
 * Stand-in for Swiss Post's EasyTrack: a GET answered with an "events_view" table, its header in
 * thead and the events oldest first in tbody (date, time, operation, location, and a notes cell
 * only when the event has a city, which holds its notes); an unknown number gets an empty tbody.
 */
package standin.pages;

import java.util.Collections;
import java.util.List;

import standin.Exchange;
import standin.Pages;
import standin.Shipment;

public class SwissPost extends Pages {

    @Override
    public String[] hosts() {
        return new String[]{"www.post.ch"};
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        Shipment shipment = store.find(exchange.param("formattedParcelCodes"), "SwissPost");
        StringBuilder html = new StringBuilder("<html><body><table class=\"events_view\">")
                .append("<thead><tr><th>Date</th><th>Time</th><th>Event</th><th>Place</th><th>Notes</th></tr></thead><tbody>");
        if (shipment != null) {
            List<Shipment.Event> events = shipment.events();
            Collections.reverse(events);
            for (Shipment.Event event : events) {
                html.append("<tr><td>").append(escape(event.date)).append("</td><td>").append(escape(event.time)).append("</td><td>")
                        .append(escape(event.operation)).append("</td><td>").append(escape(event.location)).append("</td>");
                html.append(event.city.isEmpty() ? "" : "<td>" + escape(event.city) + "</td>").append("</tr>");
            }
        }
        exchange.html(html.append("</tbody></table></body></html>").toString());
    }
}
